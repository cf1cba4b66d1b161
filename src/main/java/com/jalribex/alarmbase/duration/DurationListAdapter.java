package com.jalribex.alarmbase.duration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.alarmbase.R;

import java.util.HashMap;
import java.util.Set;

/** Adapter used to hold durations. */
public class DurationListAdapter extends BaseAdapter {
    /** The context. */
    private Context context;
    /** The list of durations. */
    private AlarmDurationList durations;
    /** A reference to the action mode, to finish the multi-select menu when we are done. */
    private ActionMode multiSelectActionMode = null;
    /** A list of items selected with the multi-select item in the action bar. */
    private HashMap<Integer, AlarmDurationInfo> multiSelectedItems;
    /** Inflater used to create the views. */
    private LayoutInflater mInflater;

    /**
     * notifyDataSetChanged is overridden to load durations, so calling it here is what fills the
     * list before getCount is used. The lint suppression keeps a HashMap with Integer keys.
     */
    @SuppressLint("UseSparseArrays")
    public DurationListAdapter(Context context) {
        this.context = context;
        notifyDataSetChanged();
        multiSelectedItems = new HashMap<Integer, AlarmDurationInfo>();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Every notify reloads only the non-protected durations. Positions and selection keys
        // refer to this filtered list, so protected presets never show here.
        this.durations = MyDurationManager.getInstance(context).getNonProtectedAlarmDurationsList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return durations.size();
    }

    @Override
    public AlarmDurationInfo getItem(int position) {
        return durations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Start the multi select mode.
     *
     * @param multiSelectActionMode the multi select action bar item.
     */
    public void startMultiSelect(ActionMode multiSelectActionMode) {
        this.multiSelectActionMode = multiSelectActionMode;
    }

    /** Stop the multi select mode.
     *
     * @param finishActionMode If true, the ActionMode will be finished.
     */
    @SuppressLint("NewApi")
    public void stopMultiSelectMode(boolean finishActionMode) {
        clearMultiSelectedItems();
        if (finishActionMode && multiSelectActionMode != null) {
            multiSelectActionMode.finish();
        }
        multiSelectActionMode = null;
    }

    /** Is multi select currently on. */
    public boolean isMultiSelect() {
        // This stays in multi-select while an action mode is active or while any position is still
        // selected.
        return multiSelectActionMode != null || multiSelectedItems.size() > 0;
    }

    /** User has selected a position for multi-select.
     *
     * @param position the position of the duration in the list.
     */
    public void addMultiSelectItem(int position) {
        // The item is stored with its position so that deletion can pass the items themselves,
        // which are matched by duration.
        multiSelectedItems.put(position, durations.get(position));
        notifyDataSetChanged();
    }

    /** User has selected all items that are not protected for multi-select. */
    public void selectAllMultiSelect() {
        // The list already excludes protected durations, so every row is selected.
        for (int i = 0; i < getCount(); i++) {
            multiSelectedItems.put(i, durations.get(i));
        }
        notifyDataSetChanged();
    }

    /** Check if the position is in multi select or not.
     *
     * @param position the position to check
     * @return true if position is in multi select mode, false if not.
     */
    public boolean isPositionInMultiSelect(int position) {
        return multiSelectedItems.get(position) != null;
    }

    /** Get all of the multi selected items.
     *
     * @return a set of all positions that are multi selected.
     */
    public Set<Integer> getMultiSelectedItems() {
        // This is the map's live key set, so later selection changes show through it.
        return multiSelectedItems.keySet();
    }

    /** Delete all multi-selected durations and stop multi-select mode. */
    public void deleteMultiSelectedDurations() {
        // Selection is cleared and the action mode finished only when the delete succeeds. On
        // failure the selection is kept.
        if (MyDurationManager.getInstance(context).deleteDurations(new AlarmDurationList(multiSelectedItems.values()))) {
            notifyDataSetChanged();
            stopMultiSelectMode(true);
        }
    }

    /** User has de-selected a position for multi-select.
     *
     * @param position the position of the duration in the list.
     */
    public void removeMultiSelectedItem(int position) {
        // The position is boxed to an Integer, so the Map.remove(Object) overload removes that
        // key.
        multiSelectedItems.remove(position);
        notifyDataSetChanged();
    }

    /** Clear multi select positions */
    private void clearMultiSelectedItems() {
        multiSelectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.duration_manager_row, null);

            holder = new ViewHolder();
            holder.duration = (TextView) convertView.findViewById(R.id.duration_manager_name);
            holder.delete = (ImageButton) convertView.findViewById(R.id.duration_manager_delete);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.duration_manager_container);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.duration.setText((getItem(position)).durationPretty);
        // In multi-select the per-row delete button is hidden and the background shows whether the
        // row is selected.
        if (isMultiSelect()) {
            holder.delete.setVisibility(View.GONE);
            if (isPositionInMultiSelect(position)) {
                setViewBackground(holder.container, R.drawable.list_selector_activated);
            }
            else {
                setViewBackground(holder.container, android.R.drawable.list_selector_background);
            }
        }
        else {
            setViewBackground(holder.container, android.R.drawable.list_selector_background);
            holder.delete.setVisibility(View.VISIBLE);
            // Rows are recycled, so the click listener is replaced on every bind to capture the
            // current position.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The duration is looked up at click time from the current list, not the list
                    // that was loaded when the row was bound.
                    if (MyDurationManager.getInstance(context).deleteDuration(durations.get(position))) {
                        DurationListAdapter.this.notifyDataSetChanged();
                        Toast.makeText(context, "Custom duration successfully deleted.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, "There was a problem deleting the custom duration.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return convertView;
    }

    /** Set the background of a view while keeping its padding plus the drawable's padding. */
    @SuppressLint("NewApi")
    private void setViewBackground(View view, int res) {
        Drawable d = context.getResources().getDrawable(res);
        Rect drawablePadding = new Rect();

        // Padding is summed before the background is set so that the view keeps its own padding
        // plus the drawable's.
        d.getPadding(drawablePadding);

        int top = view.getPaddingTop() + drawablePadding.top;
        int left = view.getPaddingLeft() + drawablePadding.left;
        int right = view.getPaddingRight() + drawablePadding.right;
        int bottom = view.getPaddingBottom() + drawablePadding.bottom;

        // setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(d);
        }
        else {
            view.setBackground(d);
        }

        view.setPadding(left, top, right, bottom);
    }

    static class ViewHolder {
        TextView duration;
        ImageButton delete;
        RelativeLayout container;
    }
}
