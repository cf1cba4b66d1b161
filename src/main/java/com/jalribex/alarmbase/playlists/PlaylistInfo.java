package com.jalribex.alarmbase.playlists;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores playlist data (playlist name and tracks).
 * 
 */
public class PlaylistInfo {

	static final String PLAYLIST_SCHEME_FOR_URI = "playlist";
	static final String PLAYLIST_SCHEME = PLAYLIST_SCHEME_FOR_URI + "://";

	/**
	 * The list of tracks of a playlist, played either in order or shuffled.
	 * 
	 */
	public class TrackList extends ArrayList<String> {


		private static final long serialVersionUID = 59723625399441447L;
		private boolean shuffle;
		private int index = 0;
		private int[] indexes;

		public TrackList() {
			super();
			shuffle = false;
		}

		public TrackList(JSONArray tracks, boolean shuffle) throws JSONException {
			super(tracks.length());
			this.shuffle = shuffle;
			for (int i = 0; i < tracks.length(); i++) {
				this.add(tracks.getString(i));
			}
		}

		/**
		 * Builds the play order. Here tracks is the enclosing PlaylistInfo's list, which is this
		 * same object when called through initForMediaPlayer. An empty list makes indexes[0]
		 * throw.
		 */
		@SuppressLint("UseSparseArrays")
		private void initIndexes() {
			indexes = new int[this.size()];
			if (shuffle) {
				Random r = new Random();
				Map<Integer, Integer> indexesGenerated = new HashMap<Integer, Integer>();
				// Redraws until an unused index comes up, so indexes ends as a permutation of 0 to
				// size-1.
				for (int i = 0; i < tracks.size(); i++) {
					int next = r.nextInt(tracks.size());
					while (indexesGenerated.containsKey(next)) {
						next = r.nextInt(tracks.size());
					}
					indexesGenerated.put(next, next);
					indexes[i] = next;
				}
			} else {
				for (int i = 0; i < tracks.size(); i++) {
					indexes[i] = i;
				}
			}
			index = indexes[0];
		}

		/**
		 * Tracks already present keep their order and new ones are appended. tracksToSet is
		 * modified. For example, [a, b, c] set to [c, d, a] gives [a, c, d].
		 */
		public void setTracks(List<String> tracksToSet) {
			this.retainAll(tracksToSet);
			tracksToSet.removeAll(this);
			this.addAll(tracksToSet);
		}

		public void removeTracks(List<String> tracksToRemove) {
			this.removeAll(tracksToRemove);
		}
		
		/**
		 * The change takes effect on the next initIndexes call.
		 */
		public void setShuffle(boolean shuffle) {
			this.shuffle = shuffle;
		}

		/**
		 * initIndexes must run after the last change to the list, because indexes is sized at that
		 * time. index wraps to 0 after the last track.
		 */
		public String getNextTrack() {
			String track = this.get(indexes[index]);
			index = (index + 1) % this.size();
			return track;
		}

		private JSONArray toJsonArray() {
			JSONArray array = new JSONArray();
			for (String s : this) {
				array.put(s);
			}
			return array;
		}

	}

	private long id;
	private String name;
	private TrackList tracks;
	private boolean shuffle;

	/**
	 * Checks if a given string is of the format
	 * {@link #PLAYLIST_SCHEME PLAYLIST_SCHEME} + name, with name representing
	 * the name of the playlist.
	 * 
	 * @param ringtone
	 *            - The string to be checked.
	 * @return True if the string is of the correct format, false otherwise.
	 */
	public static boolean isPlaylist(String ringtone) {
		if (ringtone == null) {
			return false;
		}
		return ringtone.startsWith(PLAYLIST_SCHEME);
	}

	/**
	 * Checks if a given Uri has the scheme {@link #PLAYLIST_SCHEME_FOR_URI
	 * PLAYLIST_SCHEME_FOR_URI}.
	 * 
	 * @param ringtone
	 *            - The Uri to be checked.
	 * @return True if the Uri's scheme is correct, false otherwise.
	 */
	public static boolean isPlaylist(Uri ringtone) {
		if (ringtone == null) {
			return false;
		}
		return PLAYLIST_SCHEME_FOR_URI.equals(ringtone.getScheme());
	}

	public PlaylistInfo() {
		this("", false);
	}

	public PlaylistInfo(String name) {
		this(name, false);
	}

	public PlaylistInfo(String name, boolean shuffle) {
		this.name = name;
		this.tracks = new TrackList();
		this.shuffle = shuffle;
	}

	public PlaylistInfo(Cursor c) throws Exception {
		// Stored shuffle is 1 or 0, matching getContentValues.
		this(c.getString(c
				.getColumnIndexOrThrow("name")),
				c.getString(c
						.getColumnIndexOrThrow("tracks")),
				c.getInt(c
						.getColumnIndexOrThrow("shuffle")) == 1);
		this.id = c.getLong(c
				.getColumnIndex("_id"));
	}

	public PlaylistInfo(String name, String tracks, boolean shuffle)
			throws Exception {
		this(name, new JSONArray(tracks), shuffle);
	}

	public PlaylistInfo(String name, JSONArray tracks, boolean shuffle)
			throws Exception {
		this.name = name;
		this.tracks = new TrackList(tracks, shuffle);
		this.shuffle = shuffle;
	}

	/**
	 * The id is not copied and stays 0.
	 */
	public PlaylistInfo(PlaylistInfo copyPlaylist) throws Exception {
		this(copyPlaylist.getName(), copyPlaylist.getTracks().toJsonArray(),
				copyPlaylist.shouldShuffle());
	}

	/**
	 * This overloads rather than overrides equals(Object). Only calls typed as PlaylistInfo
	 * compare by name; ArrayList.contains and remove(Object) still use identity.
	 */
	public boolean equals(PlaylistInfo other) {
		return this.getName().equals(other.getName());
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean shouldShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
		tracks.setShuffle(shuffle);
	}

	public TrackList getTracks() {
		return tracks;
	}

	public void setTracks(List<String> tracksToSet) {
		tracks.setTracks(tracksToSet);
	}

	public void addTracks(List<String> tracksToAdd) {
		tracks.addAll(tracksToAdd);
	}

	public void removeTrack(int index) {
		tracks.remove(index);
	}

	public void removeTracks(List<String> tracksToRemove) {
		tracks.removeTracks(tracksToRemove);
	}

	public void initForMediaPlayer() {
		tracks.initIndexes();
	}

	public String getNextTrack() {
		return tracks.getNextTrack();
	}

	/**
	 * Generates the string that represents a Uri of the scheme
	 * {@link #PLAYLIST_SCHEME PLAYLIST_SCHEME}.
	 * 
	 * @return The string representation of the Uri.
	 */
	public String generateUri() {
		return PLAYLIST_SCHEME + getName();
	}

	/**
	 * Get the content values of this playlist, used when storing it in the
	 * database.
	 * 
	 * @return The content values of this playlist.
	 */
	public ContentValues getContentValues() {
		// The id is left out so the database assigns it.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("tracks", tracks.toJsonArray()
				.toString());
		values.put("shuffle", shuffle ? 1 : 0);
		return values;
	}

}
