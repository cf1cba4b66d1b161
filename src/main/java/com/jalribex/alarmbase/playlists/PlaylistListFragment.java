/*
 * Lists the playlists held by PlaylistManager in a ListView and opens the tapped one, or a new one
 * from the add button, through the hosting PlaylistManagerActivity. The adapter is built on the
 * first notifyDataSetChanged, which onResume calls after it looks up the list view, so the list
 * must be found before any refresh. In two-pane mode the selected name is saved in the state
 * bundle and, after the next resume, selected again by clicking its row. On Honeycomb and later, a
 * long press starts a contextual action mode that can select all rows or delete the chosen ones,
 * and a banner ad may be added below.
 */
package com.jalribex.alarmbase.playlists;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.utils.AdShowable;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlaylistListFragment extends Fragment implements AdShowable {
	private static final String ANALYTICS_MULTISELECT_TYPE = "playlist_manager";

	private PlaylistListAdapter adapter;

	/**
	 * Shared singleton, set in onCreate; the restore step asks it whether a saved name still
	 * exists.
	 */
	private PlaylistManager manager;

	/**
	 * Set by setIsTwoPane, and read in onCreate, so it must be set before onCreate for the
	 * selection to be restored.
	 */
	private boolean isTwoPane;

	private ListView playlistsList;
	private AdView adView;
	/**
	 * Restore step built in onCreate and run once, by the first onResume after it, when the list
	 * and adapter exist.
	 */
	private Runnable onSavedInstanceStateRestored;
	private PlaylistActionListener actionListener;

	public PlaylistManagerActivity getPlaylistManagerActivity() {
		return (PlaylistManagerActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = PlaylistManager.getInstance();

		// A saved name is skipped if it is null or the playlist no longer exists, for example
		// after it was deleted.
		if (isTwoPane && savedInstanceState != null) {
			onSavedInstanceStateRestored = new Runnable() {
				public void run() {
					String name = savedInstanceState.getString("name");
					if (name != null && manager.playlistExists(name)) {
						int position = adapter.getPositionForName(name);
						adapter.setNewSelectedPosition(position, name);
						// NO_SELECTION_POSITION means the name is not in the list. The selection is
						// still recorded, but no row is clicked.
						if (position != PlaylistListAdapter.NO_SELECTION_POSITION)
							playlistsList.postDelayed(new Runnable() {

								public void run() {
									// performItemClick goes through the click listener set in
									// setPlaylistListChoiceMode, so the row is marked and the
									// editor opened as if it had been tapped.
									playlistsList.performItemClick(playlistsList, position, adapter.getItemId(position));

								}
							}, 100);
					}

				}
			};
		} else {
			onSavedInstanceStateRestored = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement PlaylistActionListener; a failed cast is thrown again with a
		// message naming the activity.
		try {
			actionListener = (PlaylistActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PlaylistActionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.playlist_manager_fragment_layout, container, false);

		View addButton = v.findViewById(R.id.playlist_list_add_playlist);
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// A null name is passed here, while a row tap passes that playlist's name.
				getPlaylistManagerActivity().showEditor(null);

			}
		});

		return v;
	}

	public void onShouldShowAds(boolean shouldShowAds) {
		// Does nothing until the view exists, and the banner is made once; later calls, one each
		// resume, keep it. Any failure while adding the ad is caught, and no ad is shown.
		if (shouldShowAds && adView == null && getView() != null) {
			try {

				String admobId = ((BaseActivity) getActivity()).getAppValues().getPlaylistManagerAdmobId();
				// Create the adView
				adView = new AdView(getActivity());
				adView.setAdUnitId(admobId);
				adView.setAdSize(AdSize.BANNER);

				((RelativeLayout) getView().findViewById(R.id.playlist_manager_ad_layout)).addView(adView);

				int gpsCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				// The ad is requested only when Play Services is available.
				if (gpsCode == ConnectionResult.SUCCESS) {

					AdRequest ad = Utils.generateAdRequest(getActivity());
					adView.loadAd(ad);
				} else {
					GooglePlayServicesUtil.getErrorDialog(gpsCode, getActivity(), 0).show();
				}
			} catch (Exception e) {
				// noop
			}
		}
	}

	/**
	 * Refreshes the list each time the fragment is shown again.
	 */
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {

			notifyDataSetChanged();

		}
	}

	void setIsTwoPane(boolean isTwoPane) {
		this.isTwoPane = isTwoPane;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// The list is looked up before notifyDataSetChanged, which needs it to attach the adapter
		// the first time.
		this.playlistsList = (ListView) getView().findViewById(R.id.playlist_manager_playlists_list);
		playlistsList.setEmptyView(getView().findViewById(R.id.empty_results));
		notifyDataSetChanged();
		if (isTwoPane && onSavedInstanceStateRestored != null) {
			onSavedInstanceStateRestored.run();
			// Cleared so later resumes do not select the saved row again.
			onSavedInstanceStateRestored = null;
		}
	}

	public String getSelectedName() {
		return adapter == null ? null : adapter.getSelectedName();
	}

	public void onPlaylistAdded(PlaylistInfo playlist) {
		if (adapter != null)
			adapter.setNewSelectedName(playlist.getName());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when there is no adapter; the restore step ignores a null name.
		outState.putString("name", getSelectedName());
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adView != null) {
			adView.pause();
		}
		if (adapter != null)
			adapter.stopMultiSelectMode(true);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public  void notifyDataSetChanged() {
		notifyDataSetChanged(true);
	}

	/**
	 * The first call only creates the adapter and sets the choice mode, so the flag is used only
	 * on later calls, where it is passed to the adapter.
	 */
	public  void notifyDataSetChanged(boolean findNewSelectedPosition) {

		if (adapter == null) {
			adapter = new PlaylistListAdapter(getActivity(), isTwoPane);
			playlistsList.setAdapter(adapter);
			setPlaylistListChoiceMode();
		} else {
			adapter.notifyDataSetChanged(findNewSelectedPosition);
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setPlaylistListChoiceMode() {
		// Modal multiple choice exists only from Honeycomb; older versions get a plain tap
		// listener and no multi-select.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			playlistsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			playlistsList.setOnItemClickListener(multiSelectItemClickListener);
			playlistsList.setMultiChoiceModeListener(new PlaylistMultiChoiceModeListener(adapter));
		} else {
			playlistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View clickedItem, int position, long id) {
					if (isTwoPane) {
						PlaylistInfo selectedPlaylist = adapter.getItem(position);
						if (selectedPlaylist != null) {
							adapter.setNewSelectedPosition(position, selectedPlaylist.getName());
						}
					}

					getPlaylistManagerActivity().showEditor(adapter.getItem(position).getName());
				}
			});
		}

	}

	private AdapterView.OnItemClickListener multiSelectItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View clickedItem, int position, long id) {
			// While selecting, a tap flips the row using the adapter's record of the selection
			// rather than the list's own checked state.
			if (adapter.isMultiSelect()) {
				((ListView) parent).setItemChecked(position, !adapter.isPositionInMultiSelect(position));
			} else {
				if (isTwoPane) {
					PlaylistInfo selectedPlaylist = adapter.getItem(position);
					if (selectedPlaylist != null) {
						adapter.setNewSelectedPosition(position, selectedPlaylist.getName());
					}
				}

				getPlaylistManagerActivity().showEditor(adapter.getItem(position).getName());
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class PlaylistMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		/**
		 * Count of checked rows in the current action mode, used for its title and set back to
		 * zero when the mode ends.
		 */
		private int nr = 0;

		private PlaylistListAdapter adapter;

		public PlaylistMultiChoiceModeListener(PlaylistListAdapter adapter) {
			this.adapter = adapter;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// The add button is hidden while selecting and shown again in onDestroyActionMode.
			getView().findViewById(R.id.playlist_list_add_playlist).setVisibility(View.GONE);

			MenuInflater inflater = new MenuInflater(getActivity());
			inflater.inflate(R.menu.playlist_manager_cab_menu, menu);
			adapter.startMultiSelect(mode);

			if (actionListener != null) {
				actionListener.onPlaylistMultiSelected(true);
			}
			StatsManager.sendSelectMultipleStat(getActivity(), ANALYTICS_MULTISELECT_TYPE);

			return true;
		}

		/**
		 * Returning false tells the framework the menu was not changed.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			boolean eventHandled = true;
			if (item.getItemId() == R.id.delete_selected) {
				deleteSelected(mode);
				StatsManager.sendSelectMultipleActionStat(getActivity(), ANALYTICS_MULTISELECT_TYPE, "delete_selected");
			} else if (item.getItemId() == R.id.select_all) {
				selectAll();
			} else {
				// Returning false leaves items other than delete and select all to other handlers.
				eventHandled = false;
			}
			return eventHandled;
		}

		/**
		 * Rows already in the adapter's selection are left alone; the rest are checked through the
		 * list, whose modal mode reports each change to onItemCheckedStateChanged.
		 */
		private void selectAll() {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!adapter.isPositionInMultiSelect(i)) {
					playlistsList.setItemChecked(i, true);
				}
			}

			adapter.selectAllMultiSelect();
		}

		private void deleteSelected(ActionMode mode) {
			final ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance("Confirm Delete Multiple",
					"Are you sure you want to delete these playlists?", "Delete", "Cancel");

			// The progress dialog opens together with the confirmation, and either button
			// dismisses it; only the positive button deletes.
			final ProgressDialog pd = ProgressDialog.show(getActivity(), "Deleting Playlists", "Deleting...");
			d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {

				public void onClick(DialogInterface dialog) {
					adapter.deleteMultiSelectedPlaylists();
					pd.dismiss();
				}
			});
			d.setOnNegativeClickButtonListener(new ConfirmationDialogFragment.OnNegativeButtonClickListener() {

				public void onClick(DialogInterface dialog) {
					pd.dismiss();
				}
			});
			d.show(getActivity().getSupportFragmentManager(), "dialog");

		}

		public void onDestroyActionMode(ActionMode mode) {
			getView().findViewById(R.id.playlist_list_add_playlist).setVisibility(View.VISIBLE);
			adapter.stopMultiSelectMode(false);
			if (actionListener != null) {
				actionListener.onPlaylistMultiSelected(false);
			}
			nr = 0;
		}

		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			if (checked) {
				nr++;
				adapter.addMultiSelectItem(position);
			} else {
				nr--;
				adapter.removeMultiSelectedItem(position);
			}
			// The title counts the checked rows: with nr at 1 it reads "1 playlist selected", and
			// with nr at 3 it reads "3 playlists selected".
			mode.setTitle(nr + (nr != 1 ? " playlists" : " playlist") + " selected");

		}

	}
}
