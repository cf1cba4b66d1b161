/*
 * Feeds PlaylistListRow views from the playlists held by PlaylistManager, tracking one selected
 * row by both position and name plus a map of multi-selected rows keyed by position. Each
 * notifyDataSetChanged reloads the list from PlaylistManager, and in two-pane mode finds the
 * selected row again by its saved name, so the selection follows a playlist when others are added
 * or removed. Multi-select runs from startMultiSelect or the first added item until
 * stopMultiSelectMode, and getView combines both selection states to choose each row's look.
 */
package com.jalribex.alarmbase.playlists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalribex.alarmbase.widget.PlaylistListRow;

import java.util.HashMap;
import java.util.Set;

public class PlaylistListAdapter extends BaseAdapter {

	public static final int NO_SELECTION_POSITION = -1;

	private Context context;
	private boolean isTwoPane;
	private PlaylistList playlists;
	private ActionMode multiSelectActionMode = null;
	private int selectedPosition = NO_SELECTION_POSITION;
	private String selectedName = null;
	private HashMap<Integer, PlaylistInfo> multiSelectedItems;

	@SuppressLint("UseSparseArrays")
	public PlaylistListAdapter(Context context, boolean twoPane) {
		super();
		this.context = context;
		this.isTwoPane = twoPane;
		// Loads the list now so getCount and getItem work before any refresh; false skips the name
		// lookup because nothing is selected yet.
		notifyDataSetChanged(false);
		multiSelectedItems = new HashMap<Integer, PlaylistInfo>();
	}

	@Override
	public void notifyDataSetChanged() {
		notifyDataSetChanged(true);
	}

	/**
	 * With findNewSelectedPosition true in two-pane mode, the position is reset and searched for
	 * by name; e.g. "Rock" selected at 2 with a playlist inserted before it is found at 3.
	 * Otherwise the current position is kept as is.
	 */
	public void notifyDataSetChanged(boolean findNewSelectedPosition) {
		String selectedPositionName = this.selectedName;
		if (isTwoPane && findNewSelectedPosition) {
			this.selectedPosition = NO_SELECTION_POSITION;
		} else {
			selectedPositionName = null;
		}
		playlists = PlaylistManager.getInstance().getPlaylists();
		// if there is a name saved, then we need to find the correct position
		// of the name (can occur if playlists are added or removed)
		if (selectedPositionName != null) {
			for (int i = 0; i < playlists.size(); i++) {
				if (selectedPositionName.equals(getItem(i).getName())) {
					this.selectedPosition = i;
					break;
				}
			}
			// if position wasn't found, we must alert the observer to react to
			// this (i.e deselect playlists for editing)
			if (this.selectedPosition == NO_SELECTION_POSITION) {
				// Clears the name and refreshes again with false, so the lookup does not repeat.
				setNewSelectedPosition(NO_SELECTION_POSITION, null);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlists == null ? 0 : playlists.size();
	}

	@Override
	public PlaylistInfo getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when playlists move.
		return position;
	}

	public void startMultiSelect(ActionMode mode) {
		this.selectedPosition = NO_SELECTION_POSITION;
		this.selectedName = null;
		this.multiSelectActionMode = mode;
	}

	@SuppressLint("NewApi")
	public void stopMultiSelectMode(boolean finishActionMode) {
		clearMultiSelectedItems();
		if (finishActionMode && multiSelectActionMode != null) {
			multiSelectActionMode.finish();
		}
		multiSelectActionMode = null;
	}

	public boolean isMultiSelect() {
		// Checked items alone keep multi-select on after the action mode is dropped, until the map
		// is cleared.
		return multiSelectActionMode != null || multiSelectedItems.size() > 0;
	}

	public void addMultiSelectItem(int position) {
		// Stores the playlist object itself, so deletion later acts on these objects, not on
		// whatever sits at the position then.
		multiSelectedItems.put(position, playlists.get(position));
		this.notifyDataSetChanged();
	}

	public void selectAllMultiSelect() {
		for (int i = 0; i < getCount(); i++) {
			multiSelectedItems.put(i, playlists.get(i));
		}
		this.notifyDataSetChanged();
	}

	public boolean isPositionInMultiSelect(int position) {
		return multiSelectedItems.get(position) != null;
	}

	public Set<Integer> getMultiSelectedItems() {
		return multiSelectedItems.keySet();
	}

	public void deleteMultiSelectedPlaylists() {
		if (PlaylistManager.getInstance().deletePlaylists(
				new PlaylistList(multiSelectedItems.values())).getResult()) {
			notifyDataSetChanged();
			stopMultiSelectMode(true);
		}
	}

	public void removeMultiSelectedItem(int position) {
		multiSelectedItems.remove(position);
		this.notifyDataSetChanged();
	}

	private void clearMultiSelectedItems() {
		this.multiSelectedItems.clear();
		this.notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public String getSelectedName() {
		return selectedName;
	}

	public int getPositionForName(String name) {
		for (int i = 0; i < playlists.size(); i++) {
			if (playlists.get(i).getName().equals(name)) {
				return i;
			}
		}
		return NO_SELECTION_POSITION;
	}

	public void setNewSelectedName(String newName) {
		// Resetting the position lets the two-pane refresh find the row by the new name, as after
		// a rename.
		this.selectedPosition = NO_SELECTION_POSITION;
		this.selectedName = newName;
		this.notifyDataSetChanged();
	}

	public void setNewSelectedPosition(int position, String newName) {
		this.selectedPosition = position;
		this.selectedName = newName;
		// False keeps the given position instead of looking it up by name.
		this.notifyDataSetChanged(false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistListRow row;
		if (convertView == null) {
			row = new PlaylistListRow(context);
		} else {
			row = (PlaylistListRow) convertView;
		}

		boolean isSelected = isPositionInMultiSelect(position)
				|| position == getSelectedPosition();
		boolean hideDeleteView = isTwoPane;
		PlaylistListRow.SelectionType selected = PlaylistListRow.SelectionType.NONE;

		// In two-pane mode while multi-selecting, the single-selected row shows as multi-selected
		// only if it is checked, and its old selection is dropped once drawn.
		if (isTwoPane && isMultiSelect() && selectedPosition == position) {
			// update the previous selected position to correct state after
			// multi select mode
			if (isPositionInMultiSelect(position)) {
				selected = PlaylistListRow.SelectionType.MULTI_SELECT;
			} else {
				selected = PlaylistListRow.SelectionType.NONE;
			}
			selectedPosition = NO_SELECTION_POSITION;
		} else if (isSelected) {
			if (isMultiSelect()) {
				// this item is being multi selected
				selected = PlaylistListRow.SelectionType.MULTI_SELECT;
			} else {
				// this item is the selected one
				selected = PlaylistListRow.SelectionType.SELECTED_ITEM;
			}
		}
		
		// Rows run this after a delete so the list reloads and the selection is found again by
		// name.
		Runnable onDelete = new Runnable() {
			@Override
			public void run() {
				PlaylistListAdapter.this.notifyDataSetChanged();
			}
		};
		
		row.updateViews(playlists.get(position), PlaylistManager.getInstance(),
				hideDeleteView, isSelected, selected, onDelete);

		return row;
	}

	@SuppressLint("NewApi")
	private void setViewBackground(View view, int res) {
		// set the given drawable to the view's background and save padding
		Drawable d = context.getResources().getDrawable(res);
		Rect drawablePadding = new Rect();
		d.getPadding(drawablePadding);
		int top = view.getPaddingTop() + drawablePadding.top;
		int left = view.getPaddingLeft() + drawablePadding.left;
		int right = view.getPaddingRight() + drawablePadding.right;
		int bottom = view.getPaddingBottom() + drawablePadding.bottom;

		// setBackground exists only from Jelly Bean; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(d);
		} else {
			view.setBackground(d);
		}
		// set the padding to the view
		view.setPadding(left, top, right, bottom);
	}

}
