/*
 * Holds playlists and finds or removes them by name, since PlaylistInfo.equals compares only
 * names. Removing a whole list removes each member's first same-named entry and returns false if
 * any was missing, though the others are still removed.
 */
package com.jalribex.alarmbase.playlists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PlaylistList extends ArrayList<PlaylistInfo> {

	private static final long serialVersionUID = 679000972953015548L;

	public PlaylistList() {
		super();
	}

	public PlaylistList(Collection<PlaylistInfo> c) {
		super(c);
	}

	public PlaylistInfo getByName(String name) {
		for (PlaylistInfo playlist : this) {
			if (name.equals(playlist.getName())) {
				return playlist;
			}
		}
		return null;
	}

	public boolean remove(PlaylistInfo toRemove) {
		for (Iterator<PlaylistInfo> it = iterator(); it.hasNext();) {
			PlaylistInfo playlist = it.next();
			if (playlist.equals(toRemove)) {
				// Stops at the first match, so only one same-named entry is removed per call.
				it.remove();
				return true;
			}
		}
		return false;
	}

	public boolean remove(PlaylistList toRemove) {
		boolean noErrors = true;
		for (PlaylistInfo playlist : toRemove) {
			if (!remove(playlist)) {
				noErrors = false;
			}
		}
		return noErrors;
	}

}
