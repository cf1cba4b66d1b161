/*
 * Asks whether to use the internal or the external ringtone picker and reports the choice as
 * INTERNAL or EXTERNAL to the listener given to newInstance. A checkbox in the custom layout sets
 * alwaysUse. If it is ticked when a button is pressed, the same choice is also saved through
 * MySettings after the listener is told.
 */
package com.jalribex.alarmbase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.settings.MySettings;

public class WhichRingtonePickerDialog extends DialogFragment {

  public static interface OnPickerPickedListener {
    public void onPickerPicked(int picker);
  }

  private OnPickerPickedListener listener;
  /**
   * Mirrors the checkbox and is read only when a button is clicked.
   */
  private boolean alwaysUse = false;

  public static WhichRingtonePickerDialog newInstance(OnPickerPickedListener listener) {
    WhichRingtonePickerDialog frag = new WhichRingtonePickerDialog();
    frag.listener = listener;
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Inflate the custom layout
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.which_ringtone_picker_layout, null);

    CheckBox alwaysUseCb = (CheckBox) layout.findViewById(R.id.which_ringtone_picker_always_use);
    // Starts unticked each time the dialog is built, matching the initial false of alwaysUse.
    alwaysUseCb.setChecked(false);
    alwaysUseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        alwaysUse = isChecked;
      }
    });

    // Now create the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(layout);
    builder.setTitle(R.string.which_ringtone_dialog_title);
    // The positive button means the internal picker and the negative button the external one.
    builder.setPositiveButton(R.string.which_ringtone_dialog_internal, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onPickerPicked(WhichRingtonePickerDialog.INTERNAL);
        }
        if (alwaysUse) {
          MySettings.setRingtonePickerAlwaysUse(getActivity(), WhichRingtonePickerDialog.INTERNAL);
        }
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.which_ringtone_dialog_external, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onPickerPicked(WhichRingtonePickerDialog.EXTERNAL);
        }
        if (alwaysUse) {
          MySettings.setRingtonePickerAlwaysUse(getActivity(), WhichRingtonePickerDialog.EXTERNAL);
        }
        dialog.dismiss();
      }
    });

    // Create the AlertDialog
    return builder.create();
  }

  /**
   * Picker codes passed to the listener and stored as the always-use setting; the buttons here
   * send only INTERNAL or EXTERNAL.
   */
  public static final int EXTERNAL = 1;
  public static final int INTERNAL = 0;
  public static final int ASK = -1;

}
