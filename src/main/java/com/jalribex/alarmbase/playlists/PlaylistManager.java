/*
 * Keeps one shared in-memory list of playlists loaded from PlaylistsDb, and applies each
 * successful database add or delete to it as well. Each public operation has a synchronous form
 * and an Async form. Both run the same private underscore method, but the Async form first waits
 * for the initial load on an OpAsyncTask and then reports to a PlaylistOpResultListener.
 * createSingletonInstance stores the context used by the database and stats calls and performs the
 * load. Changes are made to a copy built under playlistsLock, and the copy then replaces the
 * volatile reference. Renames and saves go only to the database and leave the cached list as it
 * is.
 */
package com.jalribex.alarmbase.playlists;

import android.content.Context;
import android.net.Uri;

import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.OpAsyncTask;
import com.jalribex.alarmbase.background.PlaylistOpResultListener;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.db.PlaylistsDb;
import com.jalribex.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistManager {

    /**
     * Null until createSingletonInstance sets it; it is passed to PlaylistsDb create calls and to
     * every StatsManager call.
     */
    private Context context = null;
    /**
     * Volatile so that readers who don't take the lock still see the latest list swapped in. It is
     * null until the first load, and stays null if that load yields no result.
     */
    private volatile PlaylistList playlists = null;

    /**
     * Guards the load and every copy-and-swap, and is the monitor that waitForPlaylistList waits
     * on.
     */
    private Object playlistsLock = new Object();

    /**
     * Private; the only instance is the one in the Singleton holder.
     */
    private PlaylistManager() {
    }

    /**
     * Loads the list synchronously on the calling thread. Until this returns, playlists is null,
     * so getPlaylists returns null and the lookups below dereference it.
     */
    public static void createSingletonInstance(Context context) {
        Singleton.instance.context = context;
        Singleton.instance.getPlaylistsList();
    }

    public static PlaylistManager getInstance() {
        return Singleton.instance;
    }

    /**
     * Holder class: the JVM initializes it on first access to instance, so the manager is built
     * lazily and exactly once.
     */
    private static class Singleton {
        private static PlaylistManager instance = new PlaylistManager();
    }

    /**
     * Wakes waiters in both branches. After a null result they re-check the loop condition, find
     * playlists still null, and go back to waiting.
     */
    private void getPlaylistsList() {
        synchronized (playlistsLock) {
            Result<PlaylistList> playlistsResult = PlaylistsDb.getPlaylists();
            playlists = playlistsResult.getResult();
            if (playlists == null) {
                //TODO: Handle an error.
                playlistsLock.notifyAll();
            } else {
                playlistsLock.notifyAll();
            }
        }
    }

    /**
     * Returns the current snapshot without locking. Callers may iterate it because changes replace
     * the list rather than mutate it.
     */
    public PlaylistList getPlaylists() {
        return playlists;
    }

    private interface PlaylistOp {
        /**
         * Receives the private copy, which it may mutate freely because no reader can see the copy
         * until it is swapped in.
         */
        void run(PlaylistList playlists);
    }

    /**
     * Runs the operation on a copy of the list under playlistsLock, puts the copy in the list's
     * place and returns it. A list handed out before (to an adapter, or to a thread reading it)
     * never changes under its reader.
     */
    private PlaylistList getPlaylists(PlaylistOp op) {
        synchronized (playlistsLock) {
            PlaylistList copy = new PlaylistList(playlists);
            op.run(copy);
            // Publishing happens only after the op completes, so readers see either the whole
            // change or none of it.
            playlists = copy;
        }
        return playlists;
    }

    public PlaylistInfo getPlaylist(String playlistName) {
        PlaylistInfo playlist = null;

        if(playlistName != null) {
            playlistName = playlistName.replace("playlist://", "");
            playlist = getPlaylists().getByName(playlistName);
        }

        return playlist;
    }

    public PlaylistInfo getPlaylist(Uri playlistUri) {
        PlaylistInfo playlist = null;

        if(playlistUri != null && playlistUri.getHost() != null) {
            playlist = getPlaylists().getByName(playlistUri.getHost());
        }

        return playlist;
    }

    public boolean playlistExists(String playlistName) {
        return getPlaylist(playlistName) != null;
    }

    public boolean playlistExists(Uri playlistUri) {
        return getPlaylist(playlistUri) != null;
    }

    public int getPlaylistCount() {
        return getPlaylists().size();
    }

    /**
     * Loops rather than waiting once because wait can return spuriously, after the 30-second
     * timeout, or after a failed load that still notified. Interruption is swallowed and the loop
     * continues, logging on each pass.
     */
    private void waitForPlaylistList() {
        synchronized (playlistsLock) {
            while (playlists == null) {
                Logger.i("Waiting for playlist list");
                try {
                    playlistsLock.wait(30000L);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Base for every async operation below: each subclass calls super.doInBackground first to get
     * the wait, ignores its null, and returns its own Result.
     */
    private abstract class PlaylistOpAsyncTask<T> extends OpAsyncTask<T> {
        public PlaylistOpAsyncTask(ProgressDialogFragment pd) {
            super(pd);
        }

        // Blocks until the playlist list has been loaded; subclasses do the actual work.
        @Override
        protected Result<T> doInBackground(Void... paramArgs) {
            PlaylistManager.this.waitForPlaylistList();
            return null;
        }
    }

    /**
     * Runs _addPlaylist off the calling thread. The listener, if given, receives the Result after
     * the base class's onPostExecute handling.
     */
    public void addPlaylistAsync(final PlaylistInfo playlist, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<PlaylistInfo>(pd) {
            @Override
            protected Result<PlaylistInfo> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                Logger.i("Adding a playlist");
                return PlaylistManager.this._addPlaylist(playlist);
            }

            @Override
            protected void onPostExecute(Result<PlaylistInfo> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistAdded(result);
                }
            }
        }.execute();
    }

    /**
     * Runs on the calling thread and, unlike the async form, does not wait for the initial load.
     */
    public Result<PlaylistInfo> addPlaylist(final PlaylistInfo playlist) {
        return _addPlaylist(playlist);
    }

    /**
     * Writes to the database first and touches the cache only on success, so a failed insert
     * leaves memory unchanged. The cached element is the PlaylistInfo returned by PlaylistsDb, not
     * the argument, and the copy is re-sorted by name.
     */
    private Result<PlaylistInfo> _addPlaylist(final PlaylistInfo playlist) {
        final Result<PlaylistInfo> result = PlaylistsDb.createNewPlaylist(context, playlist);
        if (result.isError()) {
            Logger.e("Got an error from PlaylistsDb.");
        } else {
            Logger.i("Added a new playlist.");
            StatsManager.sendAddPlaylistStat(context);
            getPlaylists(new PlaylistOp() {
                @Override
                public void run(PlaylistList playlists) {
                    playlists.add(result.getResult());
                    sortPlaylists(playlists);
                }
            });
        }
        return result;
    }

    public void addPlaylistsAsync(final PlaylistList playlists, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<PlaylistList>(pd) {
            @Override
            protected Result<PlaylistList> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                Logger.i("Adding playlists");
                return PlaylistManager.this._addPlaylists(playlists);
            }

            @Override
            protected void onPostExecute(Result<PlaylistList> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistsAdded(result);
                }
            }
        }.execute();
    }

    public Result<PlaylistList> addPlaylists(final PlaylistList playlists) {
        return _addPlaylists(playlists);
    }

    /**
     * Batch form of _addPlaylist: the database returns the created list, which is added in one
     * copy-and-swap and re-sorted, with one stat sent for the whole batch.
     */
    private Result<PlaylistList> _addPlaylists(final PlaylistList playlists) {
        final Result<PlaylistList> result = PlaylistsDb.createNewPlaylists(context, playlists);
        if (result.isError()) {
            Logger.e("Got an error from PlaylistsDb...returning false.");
        } else {
            Logger.i("Added new playlists.");
            StatsManager.sendAddPlaylistsStat(context);
            getPlaylists(new PlaylistOp() {
                @Override
                public void run(PlaylistList thePlaylists) {
                    thePlaylists.addAll(result.getResult());
                    sortPlaylists(thePlaylists);
                }
            });
        }
        return result;
    }

    /**
     * Resolves the name on the calling thread before the task starts. An unknown name becomes a
     * null playlist, and PlaylistsDb.deletePlaylist decides the outcome.
     */
    public void deletePlaylistAsync(final String playlistName, PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        deletePlaylistAsync(getPlaylist(playlistName), listener, pd);
    }

    public void deletePlaylistAsync(final PlaylistInfo playlist, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<Boolean>(pd) {
            @Override
            protected Result<Boolean> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                return PlaylistManager.this._deletePlaylist(playlist);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistDeleted(result);
                }
            }
        }.execute();
    }

    public Result<Boolean> deletePlaylist(final String playlistName) {
        return deletePlaylist(getPlaylist(playlistName));
    }

    public Result<Boolean> deletePlaylist(final PlaylistInfo playlist) {
        return _deletePlaylist(playlist);
    }

    /**
     * The log guards against a null playlist. On success the cache removal goes through
     * PlaylistList.remove with the given object, so it depends on that type's matching of
     * elements.
     */
    private Result<Boolean> _deletePlaylist(final PlaylistInfo playlist) {
        Result<Boolean> result = PlaylistsDb.deletePlaylist(playlist);
        if (result.isError()) {
            Logger.e("There was an error deleting the playlist named " + (playlist == null ? "null" : playlist.getName()));
        } else {
            StatsManager.sendDeletePlaylistStat(context);
            getPlaylists(new PlaylistOp() {
                @Override
                public void run(PlaylistList thePlaylists) {
                    thePlaylists.remove(playlist);
                }
            });
        }
        return result;
    }

    public void deletePlaylistsAsync(final PlaylistList playlists, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<Boolean>(pd) {
            @Override
            protected Result<Boolean> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                return PlaylistManager.this._deletePlaylists(playlists);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistsDeleted(result);
                }
            }
        }.execute();
    }

    public Result<Boolean> deletePlaylists(final PlaylistList playlists) {
        return _deletePlaylists(playlists);
    }

    /**
     * A null argument still goes to PlaylistsDb, but the cache step then skips removal, so only
     * the database result reflects the call.
     */
    private Result<Boolean> _deletePlaylists(final PlaylistList playlists) {
        Result<Boolean> result = PlaylistsDb.deletePlaylists(playlists);
        if (result.isError()) {
            Logger.e("There was an error deleting a list of playlists");
        } else {
            StatsManager.sendDeletePlaylistsStat(context);
            getPlaylists(new PlaylistOp() {
                @Override
                public void run(PlaylistList thePlaylists) {
                    if (playlists != null) {
                        thePlaylists.removeAll(playlists);
                    }
                }
            });
        }
        return result;
    }

    public Result<Boolean> clearPlaylists() {
        return _clearPlaylists();
    }

    /**
     * Hands the current snapshot to the database as the set to delete, then empties the cached
     * copy only when that succeeds.
     */
    private Result<Boolean> _clearPlaylists() {
        Result<Boolean> result = PlaylistsDb.deletePlaylists(getPlaylists());
        if (result.isError()) {
            Logger.e("There was an error clearing the playlists");
        } else {
            StatsManager.sendDeletePlaylistsStat(context);
            getPlaylists(new PlaylistOp() {
                @Override
                public void run(PlaylistList thePlaylists) {
                    thePlaylists.clear();
                }
            });
        }
        return result;
    }

    /**
     * Reports through playlistSaved, the same callback that savePlaylistAsync uses.
     */
    public void updatePlaylistNameAsync(final PlaylistInfo playlist, final String newName, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<Boolean>(pd) {
            @Override
            protected Result<Boolean> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                return PlaylistManager.this._updatePlaylistName(playlist, newName);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistSaved(result);
                }
            }
        }.execute();
    }

    public Result<Boolean> updatePlaylistName(final PlaylistInfo playlist, final String newName) {
        return _updatePlaylistName(playlist, newName);
    }

    /**
     * Database only; the cached PlaylistInfo and the list's order are not updated here.
     */
    private Result<Boolean> _updatePlaylistName(final PlaylistInfo playlist, final String newName) {
        return PlaylistsDb.updatePlaylistName(playlist, newName);
    }

    public void savePlaylistAsync(final PlaylistInfo playlist, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<Boolean>(pd) {
            @Override
            protected Result<Boolean> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                return PlaylistManager.this._savePlaylist(playlist);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistSaved(result);
                }
            }
        }.execute();
    }

    public Result<Boolean> savePlaylist(final PlaylistInfo playlist) {
        return _savePlaylist(playlist);
    }

    /**
     * Database only, like _updatePlaylistName; no stat is sent and the cache is left as is.
     */
    private Result<Boolean> _savePlaylist(final PlaylistInfo playlist) {
        return PlaylistsDb.savePlaylist(playlist);
    }

    public void savePlaylistsAsync(final PlaylistList playlists, final PlaylistOpResultListener listener, ProgressDialogFragment pd) {
        new PlaylistOpAsyncTask<Boolean>(pd) {
            @Override
            protected Result<Boolean> doInBackground(Void... paramArgs) {
                super.doInBackground(paramArgs);
                return PlaylistManager.this._savePlaylists(playlists);
            }

            @Override
            protected void onPostExecute(Result<Boolean> result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.playlistsSaved(result);
                }
            }
        }.execute();
    }

    public Result<Boolean> savePlaylists(final PlaylistList playlists) {
        return _savePlaylists(playlists);
    }

    private Result<Boolean> _savePlaylists(final PlaylistList playlists) {
        return PlaylistsDb.savePlaylists(playlists);
    }

    /**
     * Uses a plain thread, with no listener, progress dialog or wait for the initial load. Any
     * exception is only logged.
     */
    public void setPlaylistOrderAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    _setPlaylistSortOrder();
                } catch (Exception e) {
                    Logger.e("Couldn't set the new playlist order async", e);
                }
            }
        }.start();
    }

    public boolean setPlaylistSortOrder() {
        return _setPlaylistSortOrder();
    }

    /**
     * Persists the in-memory order as positions: element i gets sort order i. For example, [A(id
     * 7), B(id 3)] becomes (7, 0), (3, 1). Returns true only when the database reports success.
     */
    private boolean _setPlaylistSortOrder() {
        PlaylistList thePlaylists = getPlaylists();
        ArrayList<PlaylistsDb.PlaylistSortOrder> newSortOrder = new ArrayList<>(thePlaylists.size());

        for (int i = 0; i < thePlaylists.size(); i++) {
            newSortOrder.add(i, new PlaylistsDb.PlaylistSortOrder(thePlaylists.get(i).getId(), i));
        }

        Result<Boolean> result = PlaylistsDb.setNewSortOrder(newSortOrder);

        return result.isSuccess();
    }

    /**
     * Uses case-sensitive String.compareTo, so "Zed" sorts before "alpha". Collections.sort is
     * stable, so equal names keep their relative order.
     */
    private void sortPlaylists(PlaylistList playlists) {
        Collections.sort(playlists, new Comparator<PlaylistInfo>() {
            @Override
            public int compare(PlaylistInfo lhs, PlaylistInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }
}
