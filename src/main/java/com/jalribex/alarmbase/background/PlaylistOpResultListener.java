/*
 * Callbacks for playlist operation results: adding one returns its PlaylistInfo, adding several
 * returns a PlaylistList, and deletes and saves return a Boolean.
 */
package com.jalribex.alarmbase.background;

import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistList;

public interface PlaylistOpResultListener {

  public void playlistAdded(Result<PlaylistInfo> result);

  public void playlistsAdded(Result<PlaylistList> result);

  public void playlistDeleted(Result<Boolean> result);

  public void playlistsDeleted(Result<Boolean> result);

  public void playlistSaved(Result<Boolean> result);

  public void playlistsSaved(Result<Boolean> result);

}
