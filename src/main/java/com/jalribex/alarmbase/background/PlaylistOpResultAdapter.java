/*
 * Gives each PlaylistOpResultListener callback an empty body, so subclasses override only the
 * playlist results they need.
 */
package com.jalribex.alarmbase.background;

import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistList;

public class PlaylistOpResultAdapter implements PlaylistOpResultListener {

  @Override
  public void playlistAdded(Result<PlaylistInfo> result) {
    // No-op
  }

  /**
   * Adding several playlists reports the resulting PlaylistList rather than a Boolean.
   */
  @Override
  public void playlistsAdded(Result<PlaylistList> result) {
    // No-op
  }

  @Override
  public void playlistDeleted(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void playlistsDeleted(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void playlistSaved(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void playlistsSaved(Result<Boolean> result) {
    // No-op
  }

}
