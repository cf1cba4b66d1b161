/*
 * Dialog with hour, minute and second fields. Its positive button converts the fields to
 * milliseconds, checks that the total is at least one second and under 24 hours, and stores it as
 * a deletable preset through the duration manager. When askToSave is set, which only the
 * package-level factory can do, it first asks through a confirmation dialog whether to store the
 * entry, and that dialog's buttons close this one. When a listener is set, it receives every
 * accepted total, whether or not it is saved.
 */
package com.jalribex.alarmbase.duration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;

/** A dialog fragment for adding custom durations as a preset.
 *
 */
public class CustomDurationDialog extends DialogFragment
{
    /**
     * False means a valid entry is saved at once without asking.
     */
    private boolean askToSave = false;
    private OnCustomDurationAddedListener listener;

    public static CustomDurationDialog newInstance() {
        return new CustomDurationDialog();
    }

    /**
     * Sets the flag and the listener directly on the new fragment. With askToSave true, a valid
     * entry goes through the save prompt.
     */
    static CustomDurationDialog newInstance(boolean askToSave, OnCustomDurationAddedListener listener) {
        CustomDurationDialog frag = new CustomDurationDialog();
        frag.askToSave = askToSave;
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_custom_duration, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Info")
                .setView(layout)
                .setPositiveButton(R.string.add_custom_duration_positive, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog passed in is the AlertDialog that holds the inflated layout,
                        // so the fields are looked up through it.
                        Dialog d = (Dialog) dialog;

                        EditText hour = (EditText) d.findViewById(R.id.add_custom_duration_hour_value);
                        EditText minute = (EditText) d.findViewById(R.id.add_custom_duration_minute_value);
                        EditText second = (EditText) d.findViewById(R.id.add_custom_duration_second_value);

                        long total = 0;

                        // A blank field counts as 0, and each other field is scaled to
                        // milliseconds and added. For example, 1 hour, 30 minutes and a blank
                        // seconds field give 3,600,000 + 1,800,000 = 5,400,000.
                        total += !hour.getText().toString().trim().equals("") ? Long.parseLong(hour.getText().toString()) * 60 * 60 * 1000 : 0;
                        total += !minute.getText().toString().trim().equals("") ? Long.parseLong(minute.getText().toString()) * 60 * 1000 : 0;
                        total += !second.getText().toString().trim().equals("") ? Long.parseLong(second.getText().toString()) * 1000 : 0;

                        // The fields are cleared before validation, so a rejected entry has to be
                        // typed again.
                        hour.setText("");
                        minute.setText("");
                        second.setText("");

                        // Integer division leaves whole hours. Exactly 24 hours (86,400,000 ms)
                        // gives 24 and is rejected, while 23:59:59 gives 23 and passes.
                        if (total / 1000 / 60 / 60 >= 24 && getActivity() != null) {
                            Toast.makeText(getActivity(), "The duration must equal up to less than one day", Toast.LENGTH_SHORT).show();
                        }
                        else if (total <= 0 && getActivity() != null) {
                            Toast.makeText(getActivity(), "The duration must be equal to 1 second or greater", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // With askToSave, the prompt takes care of saving and closing. Without
                            // it, the duration is saved and this dialog is dismissed right away.
                            if (askToSave) {
                                askToSaveDuration(getActivity(), total);
                            }
                            else {
                                saveDuration(getActivity(), total);
                                d.dismiss();
                            }

                            // This runs right after the prompt is shown and before the user
                            // answers it, so the listener gets the duration whatever the save
                            // choice turns out to be.
                            if (listener != null) {
                                listener.customDurationAdded(total);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.add_custom_duration_negative, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();

        return dialog;
    }

    private void askToSaveDuration(final Context context, final long total) {
        // The "Yes" button saves and then closes, while "No" only closes. Both close this custom
        // dialog as well.
        ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance("Save Duration?", "Do you want to save this custom duration so you do not have to enter it again?", "Yes", "No");

        d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                saveDuration(context, total);
                dismiss();
                CustomDurationDialog.this.dismiss();
            }
        });

        d.setOnNegativeClickButtonListener(new ConfirmationDialogFragment.OnNegativeButtonClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                dismiss();
                CustomDurationDialog.this.dismiss();
            }
        });

        // Shown through the activity's fragment manager, so the prompt opens as its own dialog.
        d.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void saveDuration(Context context, long total) {
        // False marks the preset as deletable by the user.
        AlarmDurationInfo duration = new AlarmDurationInfo(total, false);

        // The manager is reached with the application context. Its boolean result decides whether
        // the success or the failure toast is shown.
        if (MyDurationManager.getInstance(context.getApplicationContext()).addDuration(duration)) {
            Toast.makeText(context, "Successfully added a new duration - " + Utils.getDurationString(total), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(context, "There was a problem adding a new duration", Toast.LENGTH_LONG).show();
        }
    }

    interface OnCustomDurationAddedListener {
        public void customDurationAdded(long duration);
    }
}
