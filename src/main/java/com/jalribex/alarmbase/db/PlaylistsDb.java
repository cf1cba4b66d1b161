package com.jalribex.alarmbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistList;
import com.jalribex.android.utils.Logger;

import java.util.ArrayList;

public class PlaylistsDb {

    public static final String TABLE_NAME = "playlists";
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_TRACKS = "tracks";
    public static final String KEY_SHUFFLE = "shuffle";
    public static final String KEY_SORT_ORDER = "sort_order";

    /**
     * Names are unique, tracks default to the text '[]', shuffle to 0 and sort_order to -1; the
     * create methods overwrite sort_order with the new row id right after the insert.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME + " TEXT NOT NULL UNIQUE, " + KEY_TRACKS + " TEXT NOT NULL DEFAULT '[]', " + KEY_SHUFFLE + " INTEGER NOT NULL DEFAULT 0, " + KEY_SORT_ORDER + " INTEGER NOT NULL DEFAULT -1);";

    private static final String PLAYLIST_SCHEME = "playlist://";

    /*
    CHECKING METHODS
     */

    private static DbResult<Boolean> isPlaylistNameOk(String name, DbWrapper db) {
        // Returns success(true) only when the trimmed name is non-empty and no row has this exact
        // name. A rejected name yields success(false) with a user-facing message, never an error,
        // so callers test both isError and getResult. For example '   ' is rejected as empty,
        // while 'Rock ' is compared untrimmed and does not clash with 'Rock'.
        DbResult<PlaylistInfo> playlistResults = new DbResult<>();

        //Check that the name is not empty
        if (name.trim().isEmpty()) {
            return new DbResult<Boolean>().setSuccess(false, "The playlist name cannot be empty.");
        }

        //Check that there isn't already a playlist with the same name
        if (getPlaylistByName(name, playlistResults, db).isSuccess()) {
            return new DbResult<Boolean>().setSuccess(false, "There is already a playlist with this name.");
        }

        return new DbResult<Boolean>().setSuccess(true);
    }

    /*
    CREATE METHODS
     */

    public static DbResult<PlaylistInfo> createNewPlaylist(Context context, PlaylistInfo newPlaylist){
        // Validates the name, inserts the row, then sets its sort_order to the new id; the passed
        // object itself is returned as the result.
        DbResult<PlaylistInfo> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        ContentValues playlistVal = newPlaylist.getContentValues();
        try {
            //Check that the name is not empty and that there isn't already a playlist with the same name
            DbResult<Boolean> isPlaylistNameOk = isPlaylistNameOk(newPlaylist.getName(), db);
            if (isPlaylistNameOk.isError() || !isPlaylistNameOk.getResult()) {
                return result.setError(isPlaylistNameOk.getMessage());
            }

            //Add the new playlist to the db
            long newId = db.get().insertOrThrow(TABLE_NAME, null, playlistVal); //-1 if failed, otherwise it's the row number we added it at, this is also the new ID
            if (newId == -1) {
                return result.setError("There was a problem creating the playlist. Please try again.");
            } else {
                playlistVal.clear();
                //Also update the sort order (default)
                playlistVal.put(KEY_SORT_ORDER, newId);
                try {
                    if (db.get().update(TABLE_NAME, playlistVal, KEY_ROW_ID + "=" + newId, null) < 1) {
                        Logger.w("Didn't find the new row to update sort_order for playlist id = " + newId);
                    }
                }
                catch (Exception e) {
                    Logger.e("Unable to update the sort order for playlist id " + newId, e);
                }
                Logger.i("Successfully added a new playlist to the db.");
                return result.setSuccess(newPlaylist, "Playlist added successfully.");
            }
        } catch (Exception e) {
            Logger.e("Caught an exception", e);
            return result.setError("There was a problem creating the playlist. Please try again.");
        } finally {
            // Runs on every return path, including the early return for a rejected name.
            playlistVal.clear();
            if(db != null){
                db.release();
            }
        }
    }

    /**
     * Inserts each playlist on its own, with no transaction, so inserted rows stay even when
     * others fail. An entry with no values, a rejected name or a failed insert is skipped, and the
     * result is marked partial. On success the whole input list is returned, skipped entries
     * included.
     */
    public static DbResult<PlaylistList> createNewPlaylists(Context context, PlaylistList playlists) {
        DbResult<PlaylistList> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        Logger.i("Populating playlists from the given list");
        boolean anyResults = false;
        // Index-aligned with playlists, so the name checked at index i belongs to the values
        // inserted at i.
        ContentValues[] playlistVals = new ContentValues[playlists.size()];

        for (int i = 0; i < playlists.size(); i++) {
            playlistVals[i] = playlists.get(i).getContentValues();
        }

        try {
            //Create a new playlist
            for (int i = 0; i < playlistVals.length; i++) {
                // A null ContentValues marks that entry as unusable but does not fail the batch.
                if (playlistVals[i] == null) {
                    result.setPartial(true);
                    continue;
                }
                // Names are checked against the table as it stands at that moment, so a duplicate
                // within the same list is rejected once its first copy has been inserted.
                DbResult<Boolean> isPlaylistNameOk = isPlaylistNameOk(playlists.get(i).getName(), db);
                if (isPlaylistNameOk.isError() || !isPlaylistNameOk.getResult()) {
                    result.setPartial(true);
                    continue;
                }
                long newId = -1;
                // Insert failures are caught per entry so the loop moves on; any other exception
                // reaches the outer catch and fails the whole call, leaving earlier inserts in
                // place.
                try {
                    newId = db.get().insertOrThrow(TABLE_NAME, null, playlistVals[i]); //-1 if failed, otherwise it's the row number we added it at, this is also the new ID.
                }
                catch (SQLException e){
                    Logger.e("Caught SQLException while inserting new playlist", e);
                    result.setPartial(true);
                }
                if (newId == -1) {
                    continue;
                } else {
                    playlistVals[i].clear();
                    //Also update the sort_order
                    playlistVals[i].put(KEY_SORT_ORDER, newId);
                    try {
                        if (db.get().update(TABLE_NAME, playlistVals[i], KEY_ROW_ID + "=" + newId, null) < 1) {
                            Logger.w("Didn't find the new row to update sort_order for playlist id = " + newId);
                        }
                    }
                    catch (Exception e) {
                        Logger.e("Unable to update the sort order for playlist id " + newId, e);
                    }
                    playlistVals[i].clear();
                    Logger.i("Successfully added a new playlist to the db.");
                    anyResults = true;
                }
            }

            //In case there was an error
            if (!anyResults) {
                return result.setError("There was an error adding the playlists. Please try again.");
            } else if (result.isPartial()) {
                return result.setSuccess(playlists, "There was an error adding some of the playlists.");
            } else {
                return result.setSuccess(playlists, "Playlists added successfully.");
            }
        } catch (Exception e) {
            Logger.e("Caught an exception", e);
            return result.setError("There was an error adding the playlists. Please try again.");
        } finally {
            if(db != null){
                db.release();
            }
        }
    }

    /*
    UPDATE METHODS
     */

    public static DbResult<Boolean> savePlaylist(PlaylistInfo playlist) {
        // Overwrites, with all of the playlist's values, the row whose name equals the playlist's
        // name, so the name itself cannot change this way. A missing row is only logged, and the
        // call still reports the playlist as saved.
        DbResult<Boolean> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        ContentValues playlistVals = playlist.getContentValues();
        try {
            // sqlEscapeString wraps the name in single quotes and doubles any inner quotes, which
            // lets it be concatenated into the where clause.
            if (db.get().update(TABLE_NAME, playlistVals, KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(playlist.getName()), null) < 1) {
                Logger.w("Didn't find any rows to update for playlist name = " + playlist.getName());
            }
            return result.setSuccess(true, "Playlist saved.");
        } catch (Exception e) {
            Logger.e("Got error trying to save playlist", e);
            return result.setError("There was an error saving the playlist. Please try again.");
        } finally {
            playlistVals.clear();
            if(db != null){
                db.release();
            }
        }
    }

    //Slightly different than savePlaylist() as the playlist.name here is the old name still but a new name is passed to replace it - in savePlaylist() these are identical
    public static DbResult<Boolean> updatePlaylistName(PlaylistInfo playlist, String newName) {
        // The new name goes through the same empty and duplicate checks as a new playlist; once
        // the checks pass, the passed playlist object carries the new name afterwards.
        DbResult<Boolean> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        ContentValues playlistVals = null;
        String oldName = playlist.getName();
        try {
            //Check that the name is not empty and that there isn't already a playlist with the same name
            DbResult<Boolean> isPlaylistNameOk = isPlaylistNameOk(newName, db);
            if (isPlaylistNameOk.isError() || !isPlaylistNameOk.getResult()) {
                return result.setError(isPlaylistNameOk.getMessage());
            }

            //We have to do this or sqlEscapeString(playlist.getName() will return the newly renamed playlist and it won't update any rows
            String oldNameSql = DatabaseUtils.sqlEscapeString(playlist.getName());
            // Mutates the caller's object before the update so that getContentValues writes
            // newName into the row.
            playlist.setName(newName);
            playlistVals = playlist.getContentValues();
            if (db.get().update(TABLE_NAME, playlistVals, KEY_NAME + "=" + oldNameSql, null) < 1) {
                Logger.w("Didn't find any rows to update for playlist name = " + playlist.getName());
            }
            return result.setSuccess(true, "Playlist saved.");
        } catch (Exception e) {
            Logger.e("Got error trying to update the playlist name", e);
            return result.setError("There was an error updating the playlist name. Please try again.");
        } finally {
            if (playlistVals != null) {
                playlistVals.clear();
            }
            if(db != null){
                db.release();
            }
            // Runs after the wrapper is released and only on success, so a rejected name or an
            // exception leaves alarms unnotified; a rename that matched no row still counts as
            // success here.
            if (result.isSuccess()) {
                MyAlarmManager.getInstance().onPlaylistNameChanged(PLAYLIST_SCHEME + oldName, PLAYLIST_SCHEME + newName);
            }
        }
    }

    /**
     * Updates each playlist by name in list order without a transaction. An exception stops the
     * loop, keeps the rows already updated and returns an error, while rows that match nothing are
     * only logged.
     */
    public static DbResult<Boolean> savePlaylists(PlaylistList playlists) {
        DbResult<Boolean> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if (result.isError()) {
            return result;
        }
        ArrayList<ContentValues> playlistsVals = new ArrayList<>(playlists.size());
        for(PlaylistInfo playlist : playlists) {
            playlistsVals.add(playlist.getContentValues());
        }
        try {
            for (int i = 0; i < playlists.size(); i++) {
                if (db.get().update(TABLE_NAME, playlistsVals.get(i), KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(playlists.get(i).getName()), null) < 1) {
                    Logger.w("Didn't find any rows to update for playlist name = " + playlists.get(i).getName());
                }
            }
            if(result.isPartial()){
                return result.setSuccess(true, "There was an error saving some of the playlists.");
            } else {
                return result.setSuccess(true, "Playlists saved.");
            }
        } catch (Exception e) {
            Logger.e("Got error trying to save playlists", e);
            return result.setError("There was an error saving some of the playlists. Please try again.");
        } finally {
            playlistsVals.clear();
            if(db != null){
                db.release();
            }
        }
    }

    /*
    GET METHODS
     */

    public static DbResult<PlaylistList> getPlaylists() {
        // Reads every row ordered by name ascending, not by sort_order; an empty table gives
        // success with an empty list rather than an error.
        DbResult<PlaylistList> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        Cursor c = null;
        try {
            c = db.get().query(TABLE_NAME, null, null, null, null, null, KEY_NAME + " ASC", null);
            if (c.moveToFirst() && c.getCount() != 0) {
                PlaylistList playlists = new PlaylistList();

                //Add all of the playlists found
                do {
                    playlists.add(new PlaylistInfo(c));
                } while (c.moveToNext());

                return result.setSuccess(playlists);
            } else {
                return result.setSuccess(new PlaylistList()); //No playlists found
            }
        } catch (Exception e) {
            Logger.e("There was an error getting all of the playlists", e);
            return result.setError("There was an error getting the playlists.");
        } finally {
            if (c != null) {
                c.close();
            }
            if(db != null){
                db.release();
            }
        }
    }

    /**
     * Borrows and releases its own wrapper around the three-argument lookup.
     */
    public static DbResult<PlaylistInfo> getPlaylistByName(String name) {
        DbResult<PlaylistInfo> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        try {
            return getPlaylistByName(name, result, db);
        } finally {
            if(db != null){
                db.release();
            }
        }
    }

    /**
     * Uses the caller's wrapper without releasing it, so the caller owns the release. Fills the
     * given result with success and the matching row, or with an error when the name is null,
     * nothing matches or the query throws; isPlaylistNameOk relies on a missing row being an
     * error.
     */
    public static DbResult<PlaylistInfo> getPlaylistByName(String name, DbResult<PlaylistInfo> result, DbWrapper db) {
        if (name == null) {
            return result.setError("There was an error getting the playlist.");
        }

        Cursor c = null;
        try {
            // The limit of 1 stops after the first row; since names are unique, at most one can
            // match anyway.
            c = db.get().query(TABLE_NAME, null, KEY_NAME + " = " + DatabaseUtils.sqlEscapeString(name), null, null, null, null, "1");
            if (!c.moveToFirst()) {
                return result.setError("There was an error getting the playlist.");
            }

            return result.setSuccess(new PlaylistInfo(c));
        } catch (Exception e) {
            Logger.e("There was an error finding the playlist for name = " + name, e);
            return result.setError("There was an error getting the playlist.");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Pairs a row id with the sort_order value that setNewSortOrder writes to it.
     */
    public static class PlaylistSortOrder {
        public long id;
        public int newOrderLocation;
        public PlaylistSortOrder(long id, int newOrderLocation) {
            this.id = id;
            this.newOrderLocation = newOrderLocation;
        }
    }

    /*
    DELETE METHODS
     */

    public static DbResult<Boolean> deletePlaylist(PlaylistInfo playlist) {
        // Deletes by the playlist's name; a null playlist is rejected before any wrapper is
        // borrowed.
        if(playlist == null) {
            return new DbResult<Boolean>().setError("There was a problem deleting the playlist.");
        }
        return deletePlaylistWhere(KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(playlist.getName()));
    }

    public static DbResult<Boolean> deletePlaylists(PlaylistList playlists) {
        // An empty list is rejected here, so deletePlaylistWhere never receives an empty clause
        // from this path.
        if(playlists.size() == 0) {
            return new DbResult<Boolean>().setError("There were no playlists to delete.");
        }
        StringBuilder playlistsWhere = new StringBuilder();
        for (PlaylistInfo playlist : playlists) {
            if(playlistsWhere.length() != 0) {
                playlistsWhere.append(" OR ");
            }
            // Builds one clause for a single delete, such as name='A' OR name='B' for two
            // playlists.
            playlistsWhere.append(KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(playlist.getName()));
        }
        return deletePlaylistWhere(playlistsWhere.toString());
    }

    /**
     * Succeeds when at least one row was deleted and treats zero matches as an error, so deleting
     * a list in which only some names exist still succeeds.
     */
    private static DbResult<Boolean> deletePlaylistWhere(String where) {
        DbResult<Boolean> result = new DbResult<>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if(result.isError()) {
            return result;
        }
        try {
            // Checked inside the try so that the finally block still releases the wrapper.
            if("".equals(where)) {
                Logger.w("Tried deleting using an empty where clause");
                return result.setError("There were no playlists to delete.");
            }
            if (db.get().delete(TABLE_NAME, where, null) < 1) {
                Logger.w("Didn't find any rows to delete for where clause = " + where);
                return result.setError("There were no playlists to delete.");
            }

            return result.setSuccess(true, "Playlist(s) successfully deleted.");
        } catch (Exception e) {
            Logger.e("There was an error deleting playlists", e);
            return result.setError("There was an error deleting the playlists. Please try again later.");
        } finally {
            if(db != null){
                db.release();
            }
        }
    }

    /*
    SORT ORDER METHODS
     */

    public static DbResult<Boolean> setNewSortOrder(ArrayList<PlaylistSortOrder> playlists) {
        // Writes every new order inside one transaction. If any update does not hit exactly one
        // row, the method returns before setTransactionSuccessful, so endTransaction rolls back
        // all earlier updates. An empty list commits nothing and succeeds.
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper db = DbHelper.getDbWrapper(result);
        if (result.isError()) {
            return result;
        }
        try {
            db.get().beginTransaction();
            // One ContentValues is reused across the loop, and put replaces its single key on each
            // pass.
            ContentValues vals = new ContentValues();
            for (PlaylistSortOrder playlist : playlists) {
                vals.put(KEY_SORT_ORDER, playlist.newOrderLocation);
                if (db.get().update(TABLE_NAME, vals, KEY_ROW_ID + "=" + playlist.id, null) != 1) {
                    Logger.e("Had a problem setting the new sort order - No affected rows");
                    return result.setError("There was an error setting the sort order for the playlists.");
                }
            }
            db.get().setTransactionSuccessful();
            return result.setSuccess(true);
        } catch (Exception e) {
            Logger.e("Had a problem setting the new sort order", e);
            return result.setError("There was an error setting the sort order for the playlists.");
        } finally {
            // Ends the transaction on every path, committing only when it was marked successful
            // above.
            db.get().endTransaction();
            db.release();
        }
    }
}
