package com.jalribex.alarmbase.playlists;

/**
 * This interface is used to deliver playlist row actions
 * to higher places (i.e fragments and adapters).
 */
public interface PlaylistActionListener {
	
	/**
	 * Called to update the views after a playlist has been deleted.
	 */
	public void onPlaylistDeleted();
	
	/**
	 * Called to update the views after a playlist has been edited.
	 */
	public void onPlaylistEdited();
	
	/**
	 * Called to inform the listener about a multi select action.
	 * 
	 * @param startMultiSelect - True if the user has requested
	 * to start multi select mode. False otherwise.
	 */
	public void onPlaylistMultiSelected(boolean startMultiSelect);
	
}
