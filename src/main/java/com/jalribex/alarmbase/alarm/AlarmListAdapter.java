/*
 * Backs the alarm list view. Each refresh pulls the alarm list from MyAlarmManager and keeps one
 * selected alarm, tracked by id so that in two-pane layouts the selection survives reloads. It
 * also keeps a position-keyed map of the rows picked in multi-select mode. Add, copy and delete
 * requests go to the manager's async methods with resultListener as the callback; when they
 * finish, the listener refreshes the list and reports the new list state to the
 * AlarmListStateListener and the AlarmActionListener. getView turns these selection states into
 * the look of each AlarmListRow.
 */
package com.jalribex.alarmbase.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.AlarmOpResultAdapter;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.widget.AlarmListRow;

import java.util.HashMap;
import java.util.Set;

public class AlarmListAdapter extends BaseAdapter {
    /**
     * Both sentinels are -1; selectedPosition is rebuilt from selectedId on each refresh, so the
     * id is the lasting record of the selection.
     */
    public static final int NO_SELECTION_POSITION = -1;
    public static final long NO_SELECTION_ID = -1;
    private int selectedPosition = NO_SELECTION_POSITION;
    private long selectedId = NO_SELECTION_ID;
    
    private MyAlarmManager manager;
    private AlarmList alarms; // initialized in notifyDataSetChanged
    private AlarmListFragment.AlarmListStateListener alsl;
    private Context context;
    private AlarmActionListener aal;
    private boolean isTwoPane;
    private ActionMode multiSelectActionMode = null;
    /**
     * Set by a drag reorder and cleared only in changeSortType, so a hand-made order can be saved
     * before the sort is switched.
     */
    private boolean reordered = false;
    
    // not all items in the list are selected when in multi select mode, 
    // so we have to track which items are selected
    private HashMap<Integer, AlarmInfo> multiSelectedItems; 

    /**
     * The first refresh runs before isTwoPane is assigned, so it sees false and loads the alarms
     * without searching for a selection; resultListener is already set because field initializers
     * run before this body.
     */
    @SuppressLint("UseSparseArrays")
    public AlarmListAdapter(final MyAlarmManager manager, AlarmActionListener aal,
            final AlarmListFragment.AlarmListStateListener alsl, final Context context, final boolean isTwoPane) {
        this.manager = manager;
        this.context = context;
        this.aal = aal;
        this.alsl = alsl;
        
        notifyDataSetChanged();
        this.multiSelectedItems = new HashMap<Integer, AlarmInfo>();
        this.isTwoPane = isTwoPane;
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(true);
    }
    
    /**
     * Reloads alarms from the manager and rebuilds selectedPosition. The old selectedId is
     * searched for only in two-pane mode with findNewSelectedPosition true; otherwise the position
     * just becomes NO_SELECTION_POSITION and selectedId is left as is. Example: selectedId 7 sits
     * at position 2, an alarm before it is deleted, and the reload finds id 7 at position 1.
     */
    private void notifyDataSetChanged(final boolean findNewSelectedPosition) {
        long temporarySelectedId = this.selectedId;
        if (isTwoPane && findNewSelectedPosition) {
            this.selectedPosition = NO_SELECTION_POSITION;
        } else {
            temporarySelectedId = NO_SELECTION_ID;
        }
        // Reset in both branches so a stale position never survives the reload.
        this.selectedPosition = NO_SELECTION_POSITION;

        alarms = manager.getAlarmsList();
        if (temporarySelectedId != NO_SELECTION_ID) {
            for (int i = 0; i < alarms.size(); i++) {
                if (temporarySelectedId == getItem(i).id) {
                    selectedPosition = i;
                    break;
                }
            }
            // The selected alarm is gone, so the id is cleared too; setNewSelectedPosition
            // re-enters this method, which then stops because the id is now NO_SELECTION_ID.
            if (selectedPosition == NO_SELECTION_POSITION) {
                setNewSelectedPosition(NO_SELECTION_POSITION, NO_SELECTION_ID);
            }
        }
        
        super.notifyDataSetChanged();
    }

    public void addAlarm(final ProgressDialogFragment pd) {
        manager.addDefaultAlarmAsync(this.resultListener, pd);
    }
    
    /**
     * Copies whatever the map holds, in HashMap value order rather than list order.
     */
    public void copyAlarms(final ProgressDialogFragment pd) {
        final AlarmList toCopy = new AlarmList(this.multiSelectedItems.values());
        manager.copyAlarmsAsync(toCopy, this.resultListener, pd);
    }
    
    /**
     * Shared callback for every async add, copy and delete this adapter starts; each handler
     * reloads from the manager before telling listeners the new state.
     */
    private AlarmOpResultAdapter resultListener = new AlarmOpResultAdapter() {
        @Override
        public void alarmAdded(final Result<AlarmInfo> result) {
            if (!result.isError()) {
                final AlarmInfo alarm = result.getResult();
                if (isTwoPane) {
                    // Only the id is stored; the refresh below finds the new alarm's position from
                    // it.
                    selectedId = alarm.id;
                }
                notifyDataSetChanged();
                if (aal != null) {
                    aal.onAlarmAdded(alarm);
                }
                if (alsl != null) {
                    alsl.onChange(AlarmPreferenceState.Selected);
                }
            }
        }
        
        @Override
        public void alarmsCopied(final Result<Boolean> result) {
            if (result.isSuccess()) {
                // Ends multi-select first, which clears the picked rows, then reloads so the
                // copies show.
                stopMultiSelectMode(true);
                notifyDataSetChanged();
            }
        }
        
        @Override
        public void alarmDeleted(final Result<Boolean> result) {
            if (result.isSuccess()) {
                notifyDataSetChanged();
                if (alsl != null) {
                    // Empty wins over any selection; otherwise the state follows whether the
                    // refresh found the selected id again.
                    if (alarms.isEmpty()) {
                        alsl.onChange(AlarmPreferenceState.Empty);
                    } else if (getSelectedPosition() == AlarmListAdapter.NO_SELECTION_POSITION) {
                        alsl.onChange(AlarmPreferenceState.Unselected);
                    } else {
                        alsl.onChange(AlarmPreferenceState.Selected);
                    }
                }
            }
            // Runs whether or not the delete succeeded; any exception from reading the result,
            // such as a missing value, is swallowed so this callback does not throw.
            try {
                if (aal != null && result != null) {
                    aal.onAlarmDeleted(result.getResult().booleanValue());
                }
            } catch (final Exception ex) {
                // no action needed
            }
        }
        
        @Override
        public void alarmsDeleted(final Result<Boolean> result) {
            // Clears the single selection and multi-select state; stopMultiSelectMode reports
            // Unselected, and the state is then reported again, as Empty when no alarms remain.
            setNewSelectedPosition(AlarmListAdapter.NO_SELECTION_POSITION, 
                    AlarmListAdapter.NO_SELECTION_ID);
            stopMultiSelectMode(true);
            
            if (alarms.isEmpty()) {
                alsl.onChange(AlarmPreferenceState.Empty);
            } else {
                alsl.onChange(AlarmPreferenceState.Unselected);
            }
        }
    };

    public void deleteAlarm(final int index, final ProgressDialogFragment pd) {
        try {
            // An index outside the current list is ignored and no async delete is started.
            manager.deleteAlarmAsync(alarms.get(index), resultListener, pd);
        } catch (final IndexOutOfBoundsException ex) {
            // item does not exist, no action needed
        }
    }
    
    /**
     * position is the index after the moved alarm has been taken out. Example: [A,B,C,D] with
     * oldPosition 0 and position 2 becomes [B,C,A,D].
     */
    public void setDraggedItemNewPosition(final int oldPosition, final int position) {
        final AlarmInfo movedAlarm = getItem(oldPosition);
        alarms.remove(movedAlarm);
        alarms.add(position, movedAlarm);
        notifyDataSetChanged();
        this.reordered = true;
    }
    
    public boolean wasReordered() {
        return reordered;
    }
    
    public void changeSortType(final MyAlarmManager.SortType sortType) {
        // if the alarms were reordered by hand, save the order with the sort index field,
        // then change the sort order
        if (wasReordered()) {
            // The hand-made order is saved only under the default sort; under any other sort it is
            // dropped when the flag is cleared.
            if (manager.isSortByDefault()) {
                manager.setAlarmSortOrder();
            }
            reordered = false;
        }
        manager.changeSortType(sortType);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alarms == null ? 0 : alarms.size();
    }

    @Override
    public AlarmInfo getItem(int position) {
        return alarms.get(position);
    }

    /**
     * Returns the row position, not the alarm id; getItem(position).id gives the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Called when the user enters multi select mode 
     * @param actionMode the action mode of the multi select
     */
    public void startMultiSelect(ActionMode actionMode) {
        // clear any selected item
        this.selectedPosition = NO_SELECTION_POSITION;
        // No refresh here, so the cleared selection shows on the next redraw.
        this.selectedId = NO_SELECTION_ID;
        
        // notify the listener of the new state
        if (this.alsl != null) {
            this.alsl.onChange(AlarmPreferenceState.MultiSelect);
        }
        this.multiSelectActionMode = actionMode;
    }
    
    /**
     * Called when the user exits multi select mode 
     * @param finishActionMode whether the action mode should be finished
     */
    @SuppressLint("NewApi")
    public void stopMultiSelectMode(final boolean finishActionMode) {
        // Clearing the items refreshes the list, so rows lose their multi-select look before the
        // action mode ends.
        clearMultiSelectedItems();
        if (finishActionMode && this.multiSelectActionMode != null) {
            this.multiSelectActionMode.finish();
        }
        this.multiSelectActionMode = null;
        
        // notify the listener of the new state
        if (this.alsl != null) {
            this.alsl.onChange(AlarmPreferenceState.Unselected);
        }
    }
    
    /**
     * True while the action mode is open or while any row is still picked.
     */
    public boolean isMultiSelect() {
        return multiSelectActionMode != null || multiSelectedItems.size() > 0;
    }
    
    /**
     * The map is keyed by row position and holds the alarm at that position now; a later reorder
     * does not update the keys.
     */
    public void addMultiSelectItem(final int position) {
        multiSelectedItems.put(position, alarms.get(position));
        notifyDataSetChanged();
    }

    /**
     * Picks every row from 0 to getCount()-1, overwriting entries already at those keys.
     */
    public void selectAllMultiSelect() {
        for (int i = 0; i < getCount(); i++) {
            multiSelectedItems.put(i, alarms.get(i));
        }
        notifyDataSetChanged();
    }
    
    public boolean isPositionInMultiSelect(int position) {
        return multiSelectedItems.get(position) != null;
    }
    
    /**
     * Returns the HashMap's key set view, which changes as items are added or removed.
     */
    public Set<Integer> getMultiSelectedItems() {
        return multiSelectedItems.keySet();
    }
    
    public void deleteMultiSelectedAlarms(final ProgressDialogFragment pd) {
        final AlarmList toDelete = new AlarmList(this.multiSelectedItems.values());
        manager.deleteAlarmsAsync(toDelete, resultListener, pd);
    }
    
    /**
     * position boxes to an Integer key, so this removes the entry for that key rather than acting
     * as an index.
     */
    public void removeMultiSelectedItem(int position) {
        multiSelectedItems.remove(position);
        notifyDataSetChanged();
    }
    
    private void clearMultiSelectedItems() {
        multiSelectedItems.clear();
        notifyDataSetChanged();
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public long getSelectedId() {
        return selectedId;
    }
    
    /**
     * Finds which position in the list has the id specified in the parameter
     * @param alarmId the id of the alarm
     * @return the position of the alarm, or NO_SELECTION_POSITION if not found
     */
    public int getPositionForId(long alarmId) {
        // Linear search that returns the first match.
        int position = NO_SELECTION_POSITION;
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).id == alarmId) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * In single-pane mode the refresh this triggers resets selectedPosition to
     * NO_SELECTION_POSITION; in two-pane mode the position is recomputed from selectedId, so the
     * id decides the result.
     */
    public void setNewSelectedPosition(int selectedPosition, long selectedId) {
        this.selectedPosition = selectedPosition;
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new AlarmListRow(context);
        }
        
        // A row counts as clicked when it is picked in multi-select or is the single selected row.
        boolean isClicked = isPositionInMultiSelect(position) || position == getSelectedPosition();
        
        // the enabled toggle is hidden for selected items and while in multi select mode
        boolean hideEnabledView = isClicked || isMultiSelect();
        
        AlarmListRow.SelectionType selectedType = AlarmListRow.SelectionType.NONE;
        // In two-pane multi-select the single selection is dropped while this row is bound: only
        // selectedPosition is cleared, not selectedId, and the state listener is told Unselected.
        if (isTwoPane && isMultiSelect() && selectedPosition == position) {
            // the selected item of the two pane view only shows a selection if it is in the multi-select list
            if (isPositionInMultiSelect(position)) {
                selectedType = AlarmListRow.SelectionType.MULTI_SELECT;
            } else {
                selectedType = AlarmListRow.SelectionType.NONE;
            }
            selectedPosition = NO_SELECTION_POSITION;
            alsl.onChange(AlarmPreferenceState.Unselected); // so we know we de-selected item
        } else if (isClicked) {
            // Other clicked rows look picked during multi-select and look selected otherwise.
            if (isMultiSelect()) {
                selectedType = AlarmListRow.SelectionType.MULTI_SELECT;
            } else {
                selectedType = AlarmListRow.SelectionType.SELECTED_ITEM;
            }
        }
        

        // always show the sort / time if the user is in edit mode.  otherwise, 
        // only show it when the user has selected to sort the list by time
        boolean showSortOrder = isMultiSelect() || manager.isSortByTime();
        
        ((AlarmListRow) convertView).updateViews(
                alarms.get(position), manager, 
                hideEnabledView, showSortOrder, isClicked, selectedType);
        
        return convertView;
    }
    
}
