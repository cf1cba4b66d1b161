/*
 * Shows the alarm list in a drag-sortable list and routes taps, edits, adds and deletes to an
 * AlarmListAdapter, which is built only once MyAlarmManager reports ready. The host must call
 * setIsTwoPane, setAlarmActionListener and setAlarmListStateListener before that, because the
 * adapter captures those values when it is built. A tap updates the adapter's selection and then
 * informs the action listener and the state listener. In two-pane mode the selected id is saved to
 * private preferences on pause and restored on the next ready, unless an "alarm_id" intent extra
 * names an alarm. On Honeycomb and later, a modal action mode handles bulk delete, copy and
 * select-all; older versions use a long-press context menu instead.
 */
package com.jalribex.alarmbase.alarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.backup.AlarmBackupActivity;
import com.jalribex.alarmbase.duration.CustomDurationDialog;
import com.jalribex.alarmbase.duration.DurationManagerActivity;
import com.jalribex.alarmbase.playlists.PlaylistManagerActivity;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.settings.PreHcSettingsActivity;
import com.jalribex.alarmbase.settings.SettingsActivity;
import com.jalribex.alarmbase.utils.AdShowable;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.mobeta.android.dslv.DragSortListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AlarmListFragment extends Fragment implements MyAlarmManager.AlarmManagerReadyListener, AdShowable {
    /**
     * Stays null until onAlarmManagerReady, so adapter-dependent paths check adapter rather than
     * this.
     */
    private DragSortListView alarmList = null;
    private AlarmListAdapter adapter = null;
    private MyAlarmManager manager = null;
    /**
     * Read when the adapter is built and by every selection path, so it must be set before the
     * manager is ready.
     */
    private boolean isTwoPane = false;
    private AdView adView = null;
    private AlarmActionListener aal = null;
    private AlarmListStateListener alsl = null;
    private Button addAlarmButton = null;
    private static final String SELECTED_ID_KEY = "selectedID";
    private static final String SELECTED_ID_PREF_KEY = "selectedIdPrefs";
    private static final String ANALYTICS_MULTISELECT_TYPE = "alarm_list";

    /**
     * Click handler used only below Honeycomb, where there is no multi-select mode.
     */
    private AdapterView.OnItemClickListener defaultItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(
                AdapterView<?> parent, View clickedItem, int position, long id) {
            // In two-pane mode, an alarm that is going off cannot be selected for editing, so the
            // tap stops after the toast.
            if(isTwoPane) {
                AlarmInfo selectedAlarm = adapter.getItem(position);
                if(selectedAlarm != null && Utils.isAlarmGoingOff(selectedAlarm)) {
                    Utils.showCantEditAlarmWhileGoingOffToast(getActivity().getApplicationContext());
                    return;
                }
                adapter.setNewSelectedPosition(position, selectedAlarm.id);
            }
            // Runs in both modes; in single-pane mode, the listener is the only result of a tap.
            if(aal != null) {
                aal.onAlarmSelected(adapter.getItem(position), position);
            }
            if(alsl != null) {
                alsl.onChange(AlarmPreferenceState.Selected);
            }
        }
    };

    /**
     * Click handler used on Honeycomb and later. While multi-select is active, a tap toggles that
     * row instead of opening the alarm.
     */
    private AdapterView.OnItemClickListener multiSelectItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(
                AdapterView<?> parent, View clickedItem, int position, long id) {
            if(adapter.isMultiSelect()) {
                ListView l = ((ListView) parent);
                // setItemChecked fires onItemCheckedStateChanged in the action-mode listener,
                // which updates the adapter's set and the title count.
                l.setItemChecked(position, !adapter.isPositionInMultiSelect(position));
            }
            else {
                // Outside multi-select, this is the same selection path as
                // defaultItemClickListener.
                if(isTwoPane) {
                    AlarmInfo selectedAlarm = adapter.getItem(position);
                    if(selectedAlarm != null && Utils.isAlarmGoingOff(selectedAlarm)) {
                        Utils.showCantEditAlarmWhileGoingOffToast(getActivity().getApplicationContext());
                        return;
                    }
                    adapter.setNewSelectedPosition(position, selectedAlarm.id);
                }
                if(aal != null) {
                    aal.onAlarmSelected(adapter.getItem(position), position);
                }
                if(alsl != null) {
                    alsl.onChange(AlarmPreferenceState.Selected);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, and the sort and manager items do not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to its container.
        return inflater.inflate(R.layout.main_fragment_layout, container, false);
    }

    @Override
    public void onShouldShowAds(boolean shouldShowAds) {
        // Only single-pane mode gets a banner, and only once the view exists, because the ad
        // container is looked up in it. It is made once; later calls, one each resume, keep it.
        if(shouldShowAds && adView == null && !isTwoPane && getView() != null) {
            try {
                // The host is cast to BaseActivity for the ad unit id; any failure here is
                // swallowed by the catch below, leaving no banner.
                String admobId = ((BaseActivity) getActivity()).getAppValues().getAlarmListAdmobId();
                adView = new AdView(getActivity());
                adView.setAdUnitId(admobId);
                adView.setAdSize(AdSize.BANNER);
                RelativeLayout ll = (RelativeLayout) this.getView().findViewById(R.id.main_ad_layout);
                ll.addView(adView);
                // An ad is requested only when Play Services reports SUCCESS. Otherwise, the
                // platform error dialog is shown with request code 0, and the empty AdView stays
                // in the layout.
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                if (ConnectionResult.SUCCESS == resultCode) {
                    AdRequest adRequest = Utils.generateAdRequest(getActivity());
                    adView.loadAd(adRequest);
                }
                else {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0).show();
                }
            }
            catch (Exception e) {
                //If anything odd happens just don't include ads
            }
        }
    }

    /**
     * Callback from MyAlarmManager; null means it could not get ready. Views are looked up here,
     * so this needs getView() to be non-null and must run after onCreateView.
     */
    public void onAlarmManagerReady(MyAlarmManager manager) {
        if(manager == null) {
            //If manager isn't ready because there was an error, finish the main activity
            getActivity().finish();
        }
        else {
            this.manager = manager;
            this.addAlarmButton = (Button) this.getView().findViewById(R.id.add_alarm);
            this.addAlarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addAlarm();
                }
            });
            this.alarmList = (DragSortListView) this.getView().findViewById(R.id.alarm_list);
            this.alarmList.setEmptyView(this.getView().findViewById(R.id.empty_results));
            // A drop only reorders the adapter; the new order is saved later, in onPause, if
            // wasReordered reports a change.
            alarmList.setDropListener(new DragSortListView.DropListener()  {
                @Override
                public void drop(int from, int to) {
                    adapter.setDraggedItemNewPosition(from, to);
                }
            });
            // Drag reordering is offered only when the manager is not sorting by time; the sort
            // menu item and the action mode toggle it the same way.
            if(manager.isSortByTime()) {
                alarmList.setDragEnabled(false);
            }
            else {
                alarmList.setDragEnabled(true);
            }
            // On the first call, adapter is still null, so this builds it, installs the choice
            // mode and reports the initial list state to the state listener.
            notifyDataSetChanged();

            //Determine proper alarm to click
            if (getActivity().getIntent().hasExtra("alarm_id")) {
                //If we were passed an alarm id, use that to determine which alarm is selected
                AlarmInfo alarm = this.manager.getAlarm(this.getActivity().getIntent().getLongExtra("alarm_id", -1));
                // performItemClick goes through the installed click listener, so the alarm is
                // selected just as a user tap would select it. An unknown id selects nothing.
                if (alarm != null) {
                    int position = adapter.getPositionForId(alarm.id);
                    alarmList.performItemClick(alarmList, position, adapter.getItemId(position));
                }
                // The extra is removed so that a later ready with the same intent falls through to
                // the saved-preference path instead of reselecting this alarm.
                getActivity().getIntent().removeExtra("alarm_id");
            } else {
                //Check saved prefs for ID of selected alarm for two-pane mode
                long selectedId = getSelectedIdFromPrefs();
                // -1 is the default when nothing is saved; since preferences are written only in
                // two-pane mode, single-pane mode normally takes the else branch.
                if (selectedId != -1 && this.manager.alarmExists(selectedId)) {
                    //If there's a valid selected alarm from pref data that exists
                    int position = this.adapter.getPositionForId(selectedId);
                    // Passing NO_SELECTION_POSITION with NO_SELECTION_ID deselects, as in the else branch.
                    if (position == AlarmListAdapter.NO_SELECTION_POSITION) {
                        //For some reason selected id is still valid, but can't be found
                        //So we need to deselect the alarm
                        selectedId = AlarmListAdapter.NO_SELECTION_ID;
                    }
                    adapter.setNewSelectedPosition(position, selectedId);
                    if (position != AlarmListAdapter.NO_SELECTION_POSITION) {
                        // Selected as a tap selects it, so the pane shows it with its delete button
                        alarmList.performItemClick(alarmList, position, adapter.getItemId(position));
                    }
                    // The saved id is used once; onPause writes the current one again.
                    clearSelectedIdFromPrefs();
                } else {
                    //Otherwise, just deselect whatever is selected
                    adapter.setNewSelectedPosition(AlarmListAdapter.NO_SELECTION_POSITION, AlarmListAdapter.NO_SELECTION_ID);
                    clearSelectedIdFromPrefs();
                }
            }
        }
    }

    public long getSelectedId() {
        // -1 before the adapter exists, the same value getSelectedIdFromPrefs uses for nothing
        // saved.
        return adapter == null ? -1 : adapter.getSelectedId();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView != null) {
            adView.pause();
        }
        if(adapter != null) {
            // Multi-select is ended before pausing, with true here, whereas onDestroyActionMode
            // passes false.
            adapter.stopMultiSelectMode(true);
            // A drag reorder is saved at most once per pause, asynchronously, rather than on each
            // drop.
            if(adapter.wasReordered()) {
                if(manager != null) {
                    manager.setAlarmOrderAsync();
                }
                else {
                    // Reached when the list was reordered but no manager was stored, so the order
                    // cannot be saved.
                    Toast.makeText(getActivity(), "Couldn't save new sort order", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs on every pause; it does nothing in single-pane mode or before the adapter exists.
        addSelectedIdToPrefs();
    }

    private void clearSelectedIdFromPrefs() {
        if(isTwoPane) {
            // The preference file holds only the selected id, so clear() removes just that entry.
            SharedPreferences prefs = getActivity().getSharedPreferences(SELECTED_ID_PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit().clear();
            // apply() writes in the background and exists from Gingerbread on; older versions fall
            // back to the blocking commit().
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            }
            else {
                editor.commit();
            }
        }
    }

    private void addSelectedIdToPrefs() {
        if(isTwoPane && adapter != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(SELECTED_ID_PREF_KEY, Context.MODE_PRIVATE);
            // Stores whatever the adapter reports, including its no-selection id when no row is
            // selected.
            SharedPreferences.Editor editor = prefs.edit().putLong(SELECTED_ID_KEY, adapter.getSelectedId());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            }
            else {
                editor.commit();
            }
        }
    }

    private long getSelectedIdFromPrefs() {
        // Returns -1 when no id was saved.
        return getActivity().getSharedPreferences(SELECTED_ID_PREF_KEY, Context.MODE_PRIVATE).getLong(SELECTED_ID_KEY, -1);
    }

    @Override
    public void onDestroy() {
        // The ad is released before the fragment itself is torn down.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_options_menu, menu);
        MenuItem sortbyTimeMenu = menu.findItem(R.id.main_menu_sort_by_time);
        // The check mark mirrors the stored sort type, so the menu starts in step with MySettings.
        sortbyTimeMenu.setChecked(MySettings.getAlarmSortType(getActivity()).isSortByTimeType());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is ignored; this method returns true for every item.
        super.onOptionsItemSelected(item);
        if(item.getItemId() == R.id.main_menu_add_custom_duration) {
            CustomDurationDialog durationDialog = CustomDurationDialog.newInstance();
            durationDialog.show(this.getActivity().getSupportFragmentManager(), "dialog");
        }
        else if(item.getItemId() == R.id.main_menu_custom_duration_manager) {
            startActivity(new Intent(getActivity(), DurationManagerActivity.class));
        }
        else if(item.getItemId() == R.id.main_menu_playlist_manager) {
            startActivity(new Intent(getActivity(), PlaylistManagerActivity.class));
        }
        else if(item.getItemId() == R.id.main_menu_app_settings) {
            startSettingsActivity();
        }
        else if(item.getItemId() == R.id.main_menu_backup_manager) {
            startActivity(new Intent(getActivity(), AlarmBackupActivity.class));
        }
        else if(item.getItemId() == R.id.main_menu_sort_by_time) {
            if(adapter != null || alarmList != null) {
                // isChecked is the state before the tap. For example, if it was checked (time
                // sort), it becomes unchecked, the default sort is chosen and drag is turned on.
                boolean isChecked = item.isChecked();
                item.setChecked(!isChecked);
                MyAlarmManager.SortType sortType;
                if(!isChecked) {
                    //Sort by time is checked
                    sortType = new MyAlarmManager.SortType(MyAlarmManager.SortType.TYPE_TIME);
                }
                else {
                    sortType = new MyAlarmManager.SortType(MyAlarmManager.SortType.TYPE_DEFAULT);
                }
                // The adapter applies the new order.
                adapter.changeSortType(sortType);
                // Drag is enabled exactly when the old state was checked, which means the new sort
                // is the default order.
                alarmList.setDragEnabled(isChecked);
            }
        }
        return true;
    }

    private void startSettingsActivity() {
        // Honeycomb is API 11.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // For pre-honeycomb: build the old settings Activity
            startActivity(new Intent(getActivity(), PreHcSettingsActivity.class));
        } else {
            // For honeycomb and onward: build the new settings Activity
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // This context menu is registered only below Honeycomb, in setAlarmListChoiceMode.
        MenuInflater inflater = new MenuInflater(this.getActivity());
        inflater.inflate(R.menu.main_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // info is final so that the dialog callback, which runs later, deletes the position that
        // was long-pressed.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(item.getItemId() == R.id.delete_alarm_context_menu) {
            ConfirmationDialogFragment confirmDialog = ConfirmationDialogFragment.newInstance("Confirm Delete",
                    "Are you sure you want to delete this alarm?", "Delete", "Cancel");
            confirmDialog.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
                @Override
                public void onClick(DialogInterface dialog) {
                    // The alarm is deleted only from the positive button; Cancel just closes the
                    // dialog.
                    deleteAlarm(info.position);
                }
            });
            confirmDialog.show(this.getActivity().getSupportFragmentManager(), "dialog");
        }
        else if(item.getItemId() == R.id.edit_alarm_context_menu) {
            // Editing follows the selection path but skips the going-off check that taps perform.
            doEditAlarm(adapter.getItem(info.position), info.position);
        }
        else {
            // Unknown items go to the default handling, whose result is returned.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    public void notifyDataSetChanged() {
        if(adapter == null) {
            // The adapter receives the listeners and isTwoPane when it is built; later setter
            // calls do not reach it.
            adapter = new AlarmListAdapter(manager, aal, alsl, getActivity(), isTwoPane);
            alarmList.setAdapter(adapter);
            // This must run after the adapter exists, because the multi-choice listener keeps a
            // reference to it.
            setAlarmListChoiceMode();
        }
        else {
            adapter.notifyDataSetChanged();
        }
        //If we're in two pane mode and an alarm is currently selected in it, check to make sure that alarm 
        //isn't currently going off. In that case we shouldn't allow the user to edit that alarm
        if(isTwoPane && adapter.getSelectedPosition() != AlarmListAdapter.NO_SELECTION_POSITION) {
            // The selection is checked again on each refresh, so an alarm that starts going off
            // while selected is deselected and the user is told why.
            AlarmInfo selectedAlarm = adapter.getItem(adapter.getSelectedPosition());
            //Safety check in case no alarm is found at the selected position
            if(selectedAlarm != null) {
                if (Utils.isAlarmGoingOff(selectedAlarm)) {
                    //Currently selected alarm is going off, don't allow the user to edit it
                    adapter.setNewSelectedPosition(AlarmListAdapter.NO_SELECTION_POSITION, AlarmListAdapter.NO_SELECTION_ID);
                    Utils.showCantEditAlarmWhileGoingOffToast(getActivity().getApplicationContext());
                }
            }
        }
        //Notify state listener of new status of alarm list
        if(alsl != null) {
            // Empty takes priority over the selection state; otherwise, the state is Unselected or
            // Selected according to the adapter's selected position.
            if(adapter.isEmpty()) {
                alsl.onChange(AlarmPreferenceState.Empty);
            }
            else if(adapter.getSelectedPosition() == AlarmListAdapter.NO_SELECTION_POSITION) {
                alsl.onChange(AlarmPreferenceState.Unselected);
            }
            else {
                alsl.onChange(AlarmPreferenceState.Selected);
            }
        }
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    private void setAlarmListChoiceMode() {
        // With CHOICE_MODE_MULTIPLE_MODAL, a long press starts the action mode handled by
        // AlarmMultiChoiceModeListener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alarmList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            alarmList.setOnItemClickListener(multiSelectItemClickListener);
            alarmList.setMultiChoiceModeListener(new AlarmMultiChoiceModeListener(adapter));
        }
        else {
            // Below Honeycomb, plain taps select and a long press opens the context menu.
            alarmList.setOnItemClickListener(defaultItemClickListener);
            registerForContextMenu(alarmList);
        }
    }

    public void setIsTwoPane(boolean isTwoPane) {
        // Must be called before onAlarmManagerReady, since the adapter captures this value when it
        // is built.
        this.isTwoPane = isTwoPane;
    }

    public void setAlarmActionListener(AlarmActionListener aal) {
        this.aal = aal;
    }

    public void setAlarmListStateListener(AlarmListStateListener alsl) {
        this.alsl = alsl;
    }

    private void doEditAlarm(AlarmInfo alarm, int index) {
        if(isTwoPane) {
            // In two-pane mode, the edited row becomes the highlighted selection and the list is
            // redrawn.
            adapter.setNewSelectedPosition(index, alarm.id);
            adapter.notifyDataSetChanged();
        }
        if(aal != null) {
            aal.onAlarmSelected(alarm, index);
        }
    }

    void editAlarm(AlarmInfo alarm) {
        // Only two-pane mode shows the list beside the editor, so only it needs a refresh.
        if(isTwoPane) {
            notifyDataSetChanged();
        }
    }

    int getPositionForId(long alarmId) {
        // Valid only after the adapter exists, which is after the manager is ready.
        return adapter.getPositionForId(alarmId);
    }

    void deleteAlarm(int index) {
        // The progress dialog is handed to the adapter; this fragment never dismisses it itself.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(),
                "Deleting Alarm", "Please wait...");
        adapter.deleteAlarm(index, progressDialog);
    }

    private void addAlarm() {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(),
                "Adding Alarm", "Please wait...");
        // The add button calls this only after onAlarmManagerReady has wired it up, so the adapter
        // exists by then.
        adapter.addAlarm(progressDialog);
    }

    public interface AlarmListStateListener {
        /**
         * Receives Empty, Unselected or Selected from notifyDataSetChanged and from item taps.
         */
        void onChange(AlarmPreferenceState status);
    }

    /**
     * Used only on Honeycomb and later; it drives the contextual action bar for multi-select.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class AlarmMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        private AlarmListAdapter adapter = null;
        /**
         * Counts checked rows for the action-mode title; it is reset when the mode ends.
         */
        private int selectedCount = 0;

        public AlarmMultiChoiceModeListener(AlarmListAdapter adapter) {
            this.adapter = adapter;
        }
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // While the action mode is active, dragging is off and the add button is hidden;
            // onDestroyActionMode restores both.
            alarmList.setDragEnabled(false);
            getView().findViewById(R.id.add_alarm).setVisibility(View.GONE);
            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.main_cab_menu, menu);
            adapter.startMultiSelect(mode);
            StatsManager.sendSelectMultipleStat(getActivity(), ANALYTICS_MULTISELECT_TYPE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            // Items not handled here return false, so the action mode does not treat them as
            // consumed.
            if(item.getItemId() == R.id.delete_selected) {
                deleteSelected(mode);
                StatsManager.sendSelectMultipleActionStat(getActivity(), ANALYTICS_MULTISELECT_TYPE, "delete_selected");
            }
            else if(item.getItemId() == R.id.copy_alarms) {
                ProgressDialogFragment progDialog = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(), "Copying Alarms", "Please wait...");
                adapter.copyAlarms(progDialog);
                StatsManager.sendCopyAlarmsStat(getActivity());
            }
            else if(item.getItemId() == R.id.select_all) {
                selectAll();
            }
            else { result = false; }
            return result;
        }

        private void selectAll() {
            // Only rows not yet checked are set, and each one fires onItemCheckedStateChanged. For
            // example, with 5 alarms and 2 checked, 3 calls raise the count to 5.
            for(int i = 0; i < adapter.getCount(); i++) {
                if(!adapter.isPositionInMultiSelect(i)) {
                    alarmList.setItemChecked(i, true);
                }
            }
            // Applies select-all on the adapter after the per-row check calls above.
            adapter.selectAllMultiSelect();
        }

        private void deleteSelected(final ActionMode mode) {
            ConfirmationDialogFragment confirmDialog = ConfirmationDialogFragment.newInstance("Confirm Delete Multiple",
                    "Are you sure you want to delete these alarms?", "Delete", "Cancel");
            confirmDialog.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
                @Override
                public void onClick(DialogInterface dialog) {
                    // The confirmation dialog is closed before the progress dialog appears.
                    dialog.dismiss();
                    ProgressDialogFragment progDialog = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(), "Deleting Alarms", "Please wait...");
                    adapter.deleteMultiSelectedAlarms(progDialog);
                }
            });
            confirmDialog.setOnNegativeClickButtonListener(new ConfirmationDialogFragment.OnNegativeButtonClickListener() {
                @Override
                public void onClick(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            confirmDialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Passes false, while onPause passes true.
            adapter.stopMultiSelectMode(false);
            getView().findViewById(R.id.add_alarm).setVisibility(View.VISIBLE);
            // Drag is turned back on only if the manager is not sorting by time, the same rule
            // used in onAlarmManagerReady.
            alarmList.setDragEnabled(!manager.isSortByTime());
            selectedCount = 0;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            if(checked) {
                selectedCount++;
                adapter.addMultiSelectItem(position);
            }
            else {
                selectedCount--;
                adapter.removeMultiSelectedItem(position);
            }
            // For example, a count of 1 gives "1 alarm selected", while 0 or 3 use "alarms".
            mode.setTitle(Integer.toString(selectedCount) + (selectedCount != 1 ? " alarms" : " alarm") + " selected");
        }
    }
}
