/*
 * Shows a dialog listing the stored duration presets, with an extra first row that opens a custom
 * duration entry dialog. The static show method creates a container dialog holding the listener.
 * The container's onCreateView places the list fragment as a child, or reuses a restored one, and
 * hands it the container and the listener through fields. Picking a preset row, or accepting a
 * custom duration, reports the milliseconds to the listener when one is set and then dismisses the
 * container. Rows come from the duration manager's list, shifted by one to make room for the
 * custom row.
 */
package com.jalribex.alarmbase.duration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.R;

public class AlarmDurationPickerDialog extends ListFragment {
    private AlarmDurationListAdapter adapter;
    private OnDurationPickedListener listener;
    private DialogFragment dialogContainer;

    /** Show the alarm duration dialog picker.
     *
     * @param fm the FragmentManager required to show the dialog.
     * @param tag the tag to use to show the dialog.
     * @param listener a listener that listens for when a duration is picked.
     */
    public static void show(FragmentManager fm, String tag, OnDurationPickedListener listener) {
        // The listener is stored on the container, not in arguments; the list fragment only
        // receives it when the container builds its view.
        AlarmDurationPickerContainerDialogFragment d = new AlarmDurationPickerContainerDialogFragment();
        d.listener = listener;
        d.show(fm, tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is built here because its constructor calls getActivity(), which needs the
        // fragment to be attached.
        adapter = new AlarmDurationListAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // Position 0 is the custom duration row, and getItem returns null for it, so only
        // positions from 1 are looked up as presets.
        if (position > 0) {
            if (listener != null) {
                listener.durationPicked(adapter.getItem(position).durationMs);
            }
            dialogContainer.dismiss();
        }
        else {
            // Passing true makes the custom dialog offer to store the entry as a preset. The
            // callback then reports the entered duration and closes the container, as a preset
            // pick does.
            CustomDurationDialog d = CustomDurationDialog.newInstance(true, new CustomDurationDialog.OnCustomDurationAddedListener() {

                @Override
                public void customDurationAdded(long duration) {
                    if (listener != null) {
                        listener.durationPicked(duration);
                    }
                    dialogContainer.dismiss();
                }
            });
            // This uses the activity's fragment manager rather than this fragment's child manager,
            // so the entry dialog opens as a separate dialog over the picker.
            d.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /** Adapter used to hold durations. */
    private class AlarmDurationListAdapter extends BaseAdapter {

        /** The list of durations. */
        private AlarmDurationList durations;
        private LayoutInflater inflater;

        public AlarmDurationListAdapter() {
            durations = MyDurationManager.getInstance(getActivity().getApplicationContext()).getAlarmDurationsList();
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // The extra row is the custom duration entry at position 0, so three stored presets
            // give four rows.
            return durations.size() + 1;
        }

        @Override
        public AlarmDurationInfo getItem(int position) {
            // Positions shift down by one, so row 1 maps to preset 0 and row 3 maps to preset 2.
            return position == 0 ? null : durations.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row gets a fresh holder, which is stored as the view's tag further down.
            // Recycled views return that holder through getTag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.duration_picker_row, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.duration_name);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.name.setText("Select Custom Duration");
            }
            else {
                holder.name.setText(getItem(position).durationPretty);
            }

            convertView.setTag(holder);

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView name;
    }

    /**
     * Dialog shell whose layout provides the container view that the list fragment is added into.
     */
    public static class AlarmDurationPickerContainerDialogFragment extends DialogFragment {

        private OnDurationPickedListener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.duration_picker, container, false);
            getDialog().setTitle(getString(R.string.pref_duration_title));

            // A list restored with this dialog is reused, so only one is shown.
            AlarmDurationPickerDialog restored = (AlarmDurationPickerDialog) getChildFragmentManager().findFragmentByTag("dialog_content");
            // After a configuration change the child manager may already hold the list. Reusing it
            // avoids stacking a second list in the same container.
            AlarmDurationPickerDialog durationPicker = restored != null ? restored : new AlarmDurationPickerDialog();
            // The child gets these through fields, not through arguments, so they are set again
            // on a restored list.
            durationPicker.dialogContainer = this;
            durationPicker.listener = listener;

            // The list is only added when none was restored, which keeps a single list child in
            // the container.
            if (restored == null) {
                getChildFragmentManager().beginTransaction().add(R.id.duration_picker_container, durationPicker, "dialog_content").commit();
            }

            return v;
        }
    }

    public interface OnDurationPickedListener {
        /** Called when the duration is picked.
         *
         * @param duration the duration in milliseconds.
         */
        public void durationPicked(long duration);
    }
}
