/*
 * Edits one playlist, loaded by name from the shared PlaylistManager, in a drag-sortable list. The
 * user can reorder, add and remove tracks, toggle shuffle, rename, delete the playlist and preview
 * a track. Most edits copy the playlist, change the shared instance in place and save it
 * asynchronously; on a failed save the copy replaces the playlist field. The track adapter reads
 * tracks straight from that field, so updatePlaylistView must load a playlist before
 * notifyDataSetChanged builds the adapter. In two-pane mode the host calls setState to switch
 * between the editor and a message, and the host activity must implement PlaylistActionListener.
 */
package com.jalribex.alarmbase.playlists;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.app.PlaylistBuilderDialog;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.PlaylistOpResultAdapter;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.playlists.PlaylistManagerActivity.PlaylistListState;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.jalribex.android.app.ConfirmationDialogFragment.OnPositiveButtonClickListener;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.RingtoneUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides playlist editing functionality (adding/removing tracks and track
 * ordering, name and preference updates). This can be displayed in one pane
 * mode from when editing a playlist selected from an existing list - or two
 * pane mode as the detail view to the list of playlists. In two pane mode this
 * fragment and its playlist are aware of what state the user is currently in
 * (i.e. when the user selects multi-delete mode in the actionbar the playlist
 * list in the other pane is cleared and a message as to why is shown).
 * 
 */
public class EditPlaylistFragment extends Fragment implements
		PlaylistBuilderDialog.OnRingtonesPickedListener {
	/**
	 * Argument key for the playlist name; updatePlaylistView rewrites it, so a recreated fragment
	 * reloads the playlist shown last rather than the first one.
	 */
	static final String NAME_ARGUMENT_KEY = "name";

	/**
	 * Label sent with the multi-select statistics so they can be told apart from other lists.
	 */
	private static final String ANALYTICS_MULTISELECT_TYPE = "playlist_track_list";

	private TextView emptyView;

	/**
	 * The single instance that every edit changes in place; the adapter, the rename dialog and the
	 * save callbacks all read this field, and failed saves reassign it to a rollback copy.
	 */
	private PlaylistInfo playlist;
	private PlaylistManager manager;
	private DragSortListView tracksList;
	private PlaylistTrackAdapter adapter;
	TextView nameBox;
	private CheckBox shuffleCb;
	private Button addTracksButton;
	PlaylistActionListener actionListener;
	private boolean isTwoPane;
	/**
	 * Kept so showToast can cancel the previous message before showing the next one.
	 */
	private Toast myToast;
	/**
	 * One player shared by all rows; null whenever no preview is prepared or playing, and released
	 * on stop, completion and onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Last state passed to setState; in two-pane mode it decides whether the delete menu item is
	 * visible.
	 */
	private PlaylistListState currentState;

	/**
	 * The name goes into the arguments bundle, which onCreateView reads to load the playlist.
	 */
	public static EditPlaylistFragment newInstance(String playlistName) {
		EditPlaylistFragment frag = new EditPlaylistFragment();
		Bundle args = new Bundle();
		args.putString(NAME_ARGUMENT_KEY, playlistName);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView, since updatePlaylistView looks the playlist up through
		// it.
		manager = PlaylistManager.getInstance();
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity receives delete and edit callbacks; a host of the wrong type fails
		// here with a message naming it, instead of failing later.
		try {
			actionListener = (PlaylistActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PlaylistActionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflater.inflate(R.layout.playlist_editor, container,
				false);

		tracksList = (DragSortListView) v
				.findViewById(R.id.playlist_editor_tracks_list);
		tracksList.setEmptyView(v.findViewById(R.id.empty_results));
		nameBox = (TextView) v.findViewById(R.id.playlist_editor_name);
		shuffleCb = (CheckBox) v.findViewById(R.id.playlist_editor_shuffle);
		addTracksButton = (Button) v
				.findViewById(R.id.playlist_editor_add_tracks);
		emptyView = (TextView) v
				.findViewById(R.id.playlist_editor_non_selected);

		// If the name is null or no playlist has that name, playlist stays unset, the listeners
		// are not bound and the list gets no adapter.
		updatePlaylistView(getArguments().getString(
				EditPlaylistFragment.NAME_ARGUMENT_KEY));

		// If in two pane mode we should show the appropriate message to tell
		// the user what to do next - retrying every 100ms until the view is
		// ready - don't do this in the case we're recreating
		if (isTwoPane && savedInstanceState == null) {
			// setState returns false while getView() is still null (this method has not returned
			// yet), so the runnable reposts itself every 100 ms until the state sticks; it picks
			// Unselected when at least one playlist exists, otherwise Empty.
			v.postDelayed(new Runnable() {

				@Override
				public void run() {
					boolean wasViewReady;
					if (manager.getPlaylistCount() > 0) {
						wasViewReady = setState(PlaylistListState.Unselected);
					} else {
						wasViewReady = setState(PlaylistListState.Empty);
					}

					if (!wasViewReady) {
						v.postDelayed(this, 100);
					}
				}
			}, 100);
		}

		return v;
	}

	/**
	 * Switches the editor to another playlist; any multi-select is ended first, because the
	 * selection is keyed by row position and would point at the wrong tracks of the new list.
	 */
	void updatePlaylistView(String name) {
		if (adapter != null) {
			adapter.stopMultiSelectMode(true);
		}

		if (name != null) {
			getArguments().putString(EditPlaylistFragment.NAME_ARGUMENT_KEY,
					name);

			playlist = manager.getPlaylist(name);

			if (playlist != null) {
				// Snapshot before the move, then reorder through the adapter and save;
				// savePlaylist restores the snapshot if saving fails.
				tracksList.setDropListener(new DropListener() {
					@Override
					public void drop(int from, int to) {
						try {
							PlaylistInfo rollBack = new PlaylistInfo(playlist);
							adapter.setDraggedItemNewPosition(from, to);
							savePlaylist(rollBack);
						} catch (Exception e) {
							showToast("There was an error saving the playlist.");
							Logger.e(
									"There was an exception while saving the playlist",
									e);
						}
					}
				});

				nameBox.setText(playlist.getName());
				nameBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UpdatePlaylistNameDialog d = new UpdatePlaylistNameDialog();
						d.show(getChildFragmentManager(), "dialog");
					}
				});

				// Detaching the listener before setChecked keeps the stored value from firing a
				// save of an unchanged flag.
				shuffleCb.setOnCheckedChangeListener(null);
				shuffleCb.setChecked(playlist.shouldShuffle());
				shuffleCb
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								try {
									PlaylistInfo rollBack = new PlaylistInfo(
											playlist);
									playlist.setShuffle(isChecked);
									savePlaylist(rollBack);
								} catch (Exception e) {
									showToast("There was an error saving the playlist.");
									Logger.e(
											"There was an exception while saving the playlist",
											e);
								}
							}
						});

				addTracksButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PlaylistBuilderDialog.show(getChildFragmentManager(),
								"dialog", playlist);
					}
				});

				// In one-pane mode the adapter is discarded so notifyDataSetChanged builds a fresh
				// one and re-installs the choice mode; in two-pane mode the existing adapter is
				// refreshed, which works because it reads the playlist field directly.
				if (!isTwoPane) {
					adapter = null;
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.playlist_editor_options_menu, menu);
	}

	/**
	 * setState invalidates the options menu, so this reruns on each state change; in one-pane mode
	 * the delete item is always shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (!isTwoPane) {
			menu.findItem(R.id.playlist_editor_menu_delete).setVisible(true);
		} else {
			menu.findItem(R.id.playlist_editor_menu_delete).setVisible(
					currentState == PlaylistListState.Selected);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones this fragment does not handle.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.playlist_editor_menu_delete) {
			deletePlaylist();
		}
		return true;
	}

	/**
	 * Must be called before onCreateView, which reads the flag to decide whether to post the
	 * initial state message.
	 */
	void setIsTwoPane(boolean isTwoPane) {
		this.isTwoPane = isTwoPane;
	}

	/**
	 * Asks for confirmation; on approval it snapshots the playlist and deletes it asynchronously
	 * behind a progress dialog. On error the snapshot is restored and the message toasted; on
	 * success the host is told.
	 */
	private void deletePlaylist() {
		ConfirmationDialogFragment confirmDialog = ConfirmationDialogFragment
				.newInstance("Confirm Delete",
						"Are you sure you want to delete this playlist?",
						"Delete", "Cancel");

		confirmDialog
				.setOnPositiveClickButtonListener(new OnPositiveButtonClickListener() {
					@Override
					public void onClick(DialogInterface dialog) {
						try {
							final PlaylistInfo rollBack = new PlaylistInfo(
									playlist);

							// Delete the playlist asynchronously while showing
							// a progress dialog.
							manager.deletePlaylistAsync(playlist,
									new PlaylistOpResultAdapter() {
										@Override
										public void playlistDeleted(
												Result<Boolean> result) {
											if (result.isError()) {
												playlist = rollBack;
												showToast(result.getMessage());
											} else {
												if (actionListener != null) {
													actionListener
															.onPlaylistDeleted();
												}
											}
										}
									}, ProgressDialogFragment
											.show(getFragmentManager(),
													"Deleting Playlist",
													"Please Wait..."));
						} catch (Exception e) {
							showToast("There was a problem deleting the playlist.");
							Logger.e(
									"There was an exception deleting the playlist",
									e);
						}
					}
				});

		confirmDialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Replaces the whole track list with the picked ringtones, saves, and refreshes the list
	 * whether or not the save call threw.
	 */
	@Override
	public void ringtonesPicked(List<String> ringtones) {
		try {
			PlaylistInfo rollBack = new PlaylistInfo(playlist);
			playlist.setTracks(ringtones);
			savePlaylist(rollBack);
		} catch (Exception e) {
			showToast("There was an error saving the playlist.");
			Logger.e("There was an exception while saving the playlist", e);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds the adapter on the first resume after a playlist is loaded, and refreshes it
		// afterwards.
		notifyDataSetChanged();
	}

	/**
	 * Creates the adapter lazily; the choice mode is installed only here because the multi-choice
	 * listener is bound to this adapter instance.
	 */
	public void notifyDataSetChanged() {
		if (playlist != null) {
			if (adapter == null) {
				adapter = new PlaylistTrackAdapter();
				tracksList.setAdapter(adapter);
				setTrackListChoiceMode();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends multi-select and closes its action bar.
		if (adapter != null) {
			adapter.stopMultiSelectMode(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A track preview still playing stops with the screen.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * rollBack must be a copy taken before the change; on error it becomes the playlist again and
	 * the list is redrawn. The host is notified after both success and failure, and no progress
	 * dialog is passed, so the save runs silently.
	 */
	private void savePlaylist(final PlaylistInfo rollBack) {
		manager.savePlaylistAsync(playlist, new PlaylistOpResultAdapter() {
			@Override
			public void playlistSaved(Result<Boolean> result) {
				if (result.isError()) {
					playlist = rollBack;
					showToast(result.getMessage());
					notifyDataSetChanged();
				}
				if (actionListener != null) {
					actionListener.onPlaylistEdited();
				}
			}
		}, null);
	}

	/**
	 * Shows the playlist's tracks by position and holds two pieces of row state: the selected
	 * positions in multi-select and the position whose preview is playing.
	 */
	private class PlaylistTrackAdapter extends BaseAdapter {
		private static final int NOTHING_PLAYING = -1;
		/**
		 * Row index of the playing preview, or NOTHING_PLAYING; getView uses it to pick the play
		 * or pause icon.
		 */
		private int currentlyPlayingPosition = NOTHING_PLAYING;

		private LayoutInflater inflater;
		/**
		 * Set by startMultiSelect; non-null means a multi-select action bar is open.
		 */
		private ActionMode multiSelectActionMode = null;
		/**
		 * Selected row position mapped to its track string; the values are what
		 * deleteMultiSelectedTracks removes and, on a failed save, adds back.
		 */
		private HashMap<Integer, String> multiSelectedItems = new HashMap<Integer, String>();

		@SuppressLint("UseSparseArrays")
		public PlaylistTrackAdapter() {
			if (getActivity() != null) {
				inflater = getActivity().getLayoutInflater();
			}
			notifyDataSetChanged();
		}

		/**
		 * Sets the item which is currently being dragged to its new position.
		 */
		public void setDraggedItemNewPosition(int from, int to) {
			// remove(Object) drops the first track equal to the dragged one, then add inserts at
			// the target index. Example: [a, b, c] with from 0 and to 2 gives [b, c] and then [b,
			// c, a].
			String track = getItem(from);
			playlist.getTracks().remove(track);
			playlist.getTracks().add(to, track);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return playlist.getTracks().size();
		}

		@Override
		public String getItem(int position) {
			return playlist.getTracks().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change when rows are reordered or removed.
			return position;
		}

		public void startMultiSelect(ActionMode multiSelectActionMode) {
			this.multiSelectActionMode = multiSelectActionMode;
		}

		@SuppressLint("NewApi")
		public void stopMultiSelectMode(boolean finishActionMode) {
			clearMultiSelectedItems();
			if (finishActionMode && multiSelectActionMode != null) {
				multiSelectActionMode.finish();
			}
			multiSelectActionMode = null;
		}

		/**
		 * Also true while positions are still selected, even if no action mode is recorded.
		 */
		public boolean isMultiSelect() {
			return multiSelectActionMode != null
					|| multiSelectedItems.size() > 0;
		}

		/**
		 * Stores the track at this position; getView then paints the row as selected.
		 */
		public void addMultiSelectItem(int position) {
			multiSelectedItems.put(position, playlist.getTracks().get(position));
			notifyDataSetChanged();
		}

		/**
		 * Marks every position from 0 to getCount() - 1 as selected in one pass.
		 */
		public void selectAllMultiSelect() {
			for (int i = 0; i < getCount(); i++) {
				multiSelectedItems.put(i, playlist.getTracks().get(i));
			}
			notifyDataSetChanged();
		}

		public boolean isPositionInMultiSelect(int position) {
			return multiSelectedItems.get(position) != null;
		}

		/**
		 * Removes the selected tracks and saves behind a progress dialog. On failure the same
		 * tracks are added back and the selection is kept; on success multi-select ends.
		 */
		public void deleteMultiSelectedTracks() {
			playlist.removeTracks(new ArrayList<String>(multiSelectedItems
					.values()));
			manager.savePlaylistAsync(playlist, new PlaylistOpResultAdapter() {
				@Override
				public void playlistSaved(Result<Boolean> result) {
					if (result.isError()) {
						showToast(result.getMessage());

						// Add back the removed tracks since saving failed...
						playlist.addTracks(new ArrayList<String>(
								multiSelectedItems.values()));
					} else {
						stopMultiSelectMode(true);
					}
					notifyDataSetChanged();
				}
			}, getRemovePlaylistTracksPd());
		}

		private ProgressDialogFragment getRemovePlaylistTracksPd() {
			return ProgressDialogFragment.show(getFragmentManager(),
					"Removing Tracks", "Please wait...");
		}

		/**
		 * The int is boxed to an Integer key, so this removes the map entry for that position
		 * rather than an index.
		 */
		public void removeMultiSelectedItem(int position) {
			multiSelectedItems.remove(position);
			notifyDataSetChanged();
		}

		private void clearMultiSelectedItems() {
			multiSelectedItems.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The adapter can be built before an activity is available; with no activity the row
			// cannot be inflated, so convertView is returned as given.
			if (inflater == null) {
				if (getActivity() != null) {
					inflater = getActivity().getLayoutInflater();
				} else {
					return convertView;
				}
			}

			ViewHolder holder;
			// Recycled rows keep their subviews in the tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.playlist_editor_row, null);
				holder = new ViewHolder();
				holder.mediaControl = (ImageView) convertView
						.findViewById(R.id.playlist_editor_media_control);
				holder.track = (TextView) convertView
						.findViewById(R.id.playlist_editor_name);
				holder.delete = (ImageButton) convertView
						.findViewById(R.id.playlist_editor_delete);
				holder.container = (RelativeLayout) convertView
						.findViewById(R.id.playlist_editor_tracks_container);
				holder.dragHandle = convertView.findViewById(R.id.drag_handle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String track = getItem(position);
			holder.track.setText(RingtoneUtils.getDisplayName(getActivity(),
					track));

			// In multi-select, rows lose their controls and show a selected or plain background.
			// Otherwise the controls come back and the listeners are rebound, because a recycled
			// row may have served another position.
			if (isMultiSelect()) {
				holder.mediaControl.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
				holder.dragHandle.setVisibility(View.GONE);

				if (isPositionInMultiSelect(position)) {
					setViewBackground(holder.container,
							R.drawable.list_selector_activated);
				} else {
					setViewBackground(holder.container,
							android.R.drawable.list_selector_background);
				}
			} else {
				setViewBackground(holder.container,
						android.R.drawable.list_selector_background);
				holder.mediaControl.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
				holder.dragHandle.setVisibility(View.VISIBLE);

				// On click listener - start or stop playing the media
				// in the row clicked.
				holder.mediaControl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the playing row stops it; tapping any other row points the
						// player at that row's track.
						if (currentlyPlayingPosition == position) {
							stopMediaPlayer();
							currentlyPlayingPosition = NOTHING_PLAYING;
						} else {
							currentlyPlayingPosition = position;
							resetMediaPlayer(track);
						}

						notifyDataSetChanged();
					}
				});

				// Set the correct media control image.
				if (position == currentlyPlayingPosition) {
					holder.mediaControl
							.setImageResource(R.drawable.ic_action_pause);
					holder.mediaControl
							.setContentDescription(getString(R.string.playlist_media_control_pause_cd));
				} else {
					holder.mediaControl
							.setImageResource(R.drawable.ic_action_play);
					holder.mediaControl
							.setContentDescription(getString(R.string.playlist_media_control_play_cd));
				}

				holder.delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final PlaylistInfo rollBack = new PlaylistInfo(
									playlist);
							// Removes by index. The playing position is then adjusted: if row 3 is
							// playing and row 1 is deleted, the playing track moves to row 2.
							playlist.getTracks().remove(position);

							// If we've removed this value and the media player
							// is playing its url, stop it.
							if (currentlyPlayingPosition == position) {
								stopMediaPlayer();
								currentlyPlayingPosition = NOTHING_PLAYING;
							} else if (currentlyPlayingPosition > position) {
								// The rows below move up by one, the playing one too.
								currentlyPlayingPosition--;
							}
							savePlaylist(rollBack);
						} catch (Exception e) {
							Logger.e(
									"There was an exception while saving the playlist",
									e);
							showToast("There was an error saving the playlist.");
						}

						notifyDataSetChanged();
					}
				});
			}

			return convertView;
		}

		/**
		 * The player is released rather than reset, so the next preview creates a new one.
		 */
		private void stopMediaPlayer() {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		/**
		 * Reuses an existing player by detaching its old listeners and resetting it. It then tries
		 * the string as a path and, if that fails, as a Uri with the application context, and
		 * prepares asynchronously. Playback starts in onPrepared. If neither data source is
		 * accepted, prepareAsync throws in the idle state and the outer catch reports the error.
		 */
		private void resetMediaPlayer(final String newUri) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.reset();
			}
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The finished player is released and the row goes back to the play icon.
					mp.release();
					mediaPlayer = null;
					currentlyPlayingPosition = NOTHING_PLAYING;
					notifyDataSetChanged();
				}
			});

			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Toast.makeText(getActivity(),
							"Error playing ringtone sample...",
							Toast.LENGTH_LONG).show();
					Logger.e("Error playing ringtone. What = " + what
							+ " extra = " + extra);
					currentlyPlayingPosition = NOTHING_PLAYING;
					notifyDataSetChanged();
					// Returning false makes MediaPlayer call the completion listener as well,
					// which releases the player and clears the field.
					return false;
				}
			});

			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						mp.start();
					} catch (Exception e) {
						// Failures to start playback are ignored.
					}
				}
			});

			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					mediaPlayer.setDataSource(newUri);
				} catch (Exception e) {
					Logger.e("Setting data source using the path didn't work",
							e);
					try {
						Uri uri = Uri.parse(newUri);
						mediaPlayer.setDataSource(getActivity()
								.getApplicationContext(), uri);
					} catch (Exception e2) {
						Logger.e(
								"Setting the data source using the uri didn't work either",
								e2);
					}
				}
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Toast.makeText(getActivity(),
						"Error playing ringtone sample...", Toast.LENGTH_LONG)
						.show();
				Logger.e("Error setting media player data source", e);
				currentlyPlayingPosition = NOTHING_PLAYING;
			}
		}

		@SuppressLint("NewApi")
		private void setViewBackground(View view, int res) {
			Drawable drawable = getActivity().getResources().getDrawable(res);

			Rect drawablePadding = new Rect();
			drawable.getPadding(drawablePadding);
			// The padding of the background being replaced was added by an earlier call, so it is
			// taken off again; a rebound row keeps its padding.
			Rect oldPadding = new Rect();
			if (view.getBackground() != null) {
				view.getBackground().getPadding(oldPadding);
			}

			int top = view.getPaddingTop() - oldPadding.top + drawablePadding.top;
			int left = view.getPaddingLeft() - oldPadding.left + drawablePadding.left;
			int right = view.getPaddingRight() - oldPadding.right + drawablePadding.right;
			int bottom = view.getPaddingBottom() - oldPadding.bottom + drawablePadding.bottom;

			// setBackground exists only from Jelly Bean; older releases need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackground(drawable);
			}

			view.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Row subviews cached in the row's tag by getView.
	 */
	private static class ViewHolder {
		TextView track;
		ImageButton delete;
		RelativeLayout container;
		ImageView mediaControl;
		View dragHandle;
	}

	/**
	 * Used only on Honeycomb and later, installed by setTrackListChoiceMode. Dragging is disabled
	 * while the action mode is open, and the ListView's checked rows are mirrored into the
	 * adapter's selection.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class PlaylistMultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {
		/**
		 * Number of checked rows, used for the title; reset when the action mode ends.
		 */
		private int selectedCount = 0;
		private PlaylistTrackAdapter adapter;

		public PlaylistMultiChoiceModeListener(PlaylistTrackAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			tracksList.setDragEnabled(false);

			MenuInflater inflater = new MenuInflater(getActivity());
			inflater.inflate(R.menu.playlist_editor_cab_menu, menu);
			adapter.startMultiSelect(mode);
			StatsManager.sendSelectMultipleStat(getActivity(),
					ANALYTICS_MULTISELECT_TYPE);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			if (item.getItemId() == R.id.delete_selected) {
				deleteSelected(mode);
				StatsManager.sendSelectMultipleActionStat(getActivity(),
						ANALYTICS_MULTISELECT_TYPE, "delete_selected");
			} else if (item.getItemId() == R.id.select_all) {
				selectAll();
			} else {
				handled = false;
			}
			return handled;
		}

		/**
		 * Checks only rows not yet selected, so onItemCheckedStateChanged fires once per newly
		 * checked row and selectedCount stays equal to the number of checked rows; afterwards the
		 * adapter's map is filled for all positions.
		 */
		private void selectAll() {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (!adapter.isPositionInMultiSelect(i)) {
					tracksList.setItemChecked(i, true);
				}
			}
			adapter.selectAllMultiSelect();
		}

		/**
		 * The tracks are deleted only after confirmation; the action mode closes only when the
		 * save succeeds, through deleteMultiSelectedTracks.
		 */
		private void deleteSelected(ActionMode mode) {
			ConfirmationDialogFragment confirmDialog = ConfirmationDialogFragment
					.newInstance("Confirm Delete Multiple",
							"Are you sure you want to delete these tracks?",
							"Delete", "Cancel");

			confirmDialog
					.setOnPositiveClickButtonListener(new OnPositiveButtonClickListener() {
						@Override
						public void onClick(DialogInterface dialog) {
							adapter.deleteMultiSelectedTracks();
						}
					});

			confirmDialog.show(getActivity().getSupportFragmentManager(),
					"dialog");
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.stopMultiSelectMode(false);
			tracksList.setDragEnabled(true);
			selectedCount = 0;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			if (checked) {
				selectedCount++;
				adapter.addMultiSelectItem(position);
			} else {
				selectedCount--;
				adapter.removeMultiSelectedItem(position);
			}
			// For example, one row gives "1 track selected" and three give "3 tracks selected".
			mode.setTitle(selectedCount
					+ (selectedCount == 1 ? " track" : " tracks") + " selected");
		}
	}

	/**
	 * Toggles the selected state of an item in the multiselect list when simply
	 * clicked (if we're in multi-select mode).
	 */
	private OnItemClickListener multiSelectItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View clickedItem,
				int position, long id) {
			// In multi-select a tap flips the row's checked state, which reaches the adapter
			// through onItemCheckedStateChanged; otherwise it acts like tapping the row's play
			// control.
			if (adapter.isMultiSelect()) {
				((ListView) parent).setItemChecked(position,
						!adapter.isPositionInMultiSelect(position));
			} else {
				clickedItem.findViewById(R.id.playlist_editor_media_control)
						.performClick();
			}
		}
	};

	/**
	 * A null message is ignored and returns false. Any earlier toast is cancelled first, so
	 * repeated errors do not queue up.
	 */
	private boolean showToast(String message) {
		boolean shown = false;
		if (message != null) {
			if (myToast != null) {
				myToast.cancel();
			}
			myToast = Toast.makeText(getActivity(), message,
					Toast.LENGTH_SHORT);
			myToast.show();
			shown = true;
		}
		return shown;
	}

	/**
	 * From Honeycomb on, a long press opens the modal multi-select; older releases get only a
	 * click handler that toggles the preview.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setTrackListChoiceMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tracksList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			tracksList.setOnItemClickListener(multiSelectItemClickListener);
			tracksList.setMultiChoiceModeListener(new PlaylistMultiChoiceModeListener(
					adapter));
		} else {
			tracksList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View clickedItem,
						int position, long id) {
					clickedItem
							.findViewById(R.id.playlist_editor_media_control)
							.performClick();
				}
			});
		}
	}

	/**
	 * Rename dialog that must be a child of EditPlaylistFragment, because it reads and updates the
	 * parent's playlist and name box. It cannot be cancelled by touch or back, and it closes only
	 * on Cancel, an unchanged name or a successful save.
	 */
	public static class UpdatePlaylistNameDialog extends DialogFragment {
		EditText et;
		PlaylistInfo playlistToUpdate;
		PlaylistManager manager;
		Toast errorToast;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setCancelable(false);
			manager = PlaylistManager.getInstance();
			// This is the parent's own instance, so setName after a successful save also updates
			// the editor.
			playlistToUpdate = ((EditPlaylistFragment) getParentFragment()).playlist;
			et = new EditText(getActivity());
			et.setText(playlistToUpdate.getName());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Update Playlist Name");
			builder.setView(et);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing here so we can do validation of the
							// input before we dismiss.
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});

			final AlertDialog alertDialog = builder.create();

			// Override the positive button - we only dismiss when the name is
			// unchanged or has been saved
			if (alertDialog != null) {
				alertDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(DialogInterface dialog) {
								// AlertDialog buttons exist only once the dialog is shown.
								// Replacing the button's view listener stops the default behaviour
								// of dismissing on every click, so the name can be checked first.
								Button positiveButton = alertDialog
										.getButton(DialogInterface.BUTTON_POSITIVE);
								positiveButton
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Both sides are trimmed, so "Morning " against
												// "Morning" counts as unchanged and closes without
												// saving.
												if (playlistToUpdate.getName()
														.trim()
														.equals(et.getText()
																.toString()
																.trim())) {
													dismiss();
												} else {
													manager.updatePlaylistNameAsync(
															playlistToUpdate,
															et.getText()
																	.toString()
																	.trim(),
															opResultAdapter,
															getUpdatePlaylistPd());
												}
											}
										});
							}
						});
			}

			return alertDialog;
		}

		final ProgressDialogFragment getUpdatePlaylistPd() {
			return ProgressDialogFragment.show(getFragmentManager(),
					"Updating Playlist", "Please wait...");
		}

		/**
		 * On success it dismisses, applies the trimmed name to the shared playlist, updates the
		 * parent's name box and notifies the host. On failure the dialog stays open and any
		 * previous error toast is replaced.
		 */
		PlaylistOpResultAdapter opResultAdapter = new PlaylistOpResultAdapter() {
			@Override
			public void playlistSaved(Result<Boolean> result) {
				if (result.isSuccess()) {
					dismiss();

					EditPlaylistFragment editorFrag = (EditPlaylistFragment) getParentFragment();
					playlistToUpdate.setName(et.getText().toString().trim());
					editorFrag.nameBox.setText(playlistToUpdate.getName());
					if (editorFrag.actionListener != null) {
						editorFrag.actionListener.onPlaylistEdited();
					}
				} else {
					// Keep the dialog open and show the error.
					if (errorToast != null) {
						errorToast.cancel();
					}
					errorToast = Toast.makeText(getActivity(),
							result.getMessage(), Toast.LENGTH_LONG);
					errorToast.show();
				}
			}
		};
	}

	/**
	 * Returns false without recording the state while the view does not exist, which the retry
	 * runnable in onCreateView relies on. Selected shows the editor; every other state hides it
	 * and shows a message instead.
	 */
	public boolean setState(PlaylistListState state) {
		boolean shown = false;
		if (getView() != null) {
			currentState = state;
			switch (state) {
			case Selected:
				getView().findViewById(R.id.playlist_editor_content)
						.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				break;
			case MultiSelect:
				getView().findViewById(R.id.playlist_editor_content)
						.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView
						.setText("While in multi-select mode you can select multiple playlists for deletion");
				break;
			case Unselected:
				getView().findViewById(R.id.playlist_editor_content)
						.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView
						.setText("Please select a playlist from the list on the left");
				break;
			case Empty:
				getView().findViewById(R.id.playlist_editor_content)
						.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText("Please add a playlist");
				break;
			default:
				break;
			}

			// Reruns onPrepareOptionsMenu so the delete item matches the new state.
			getActivity().supportInvalidateOptionsMenu();
			shown = true;
		}
		return shown;
	}
}
