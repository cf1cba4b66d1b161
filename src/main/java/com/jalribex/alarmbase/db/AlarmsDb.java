/*
 * Stores alarms in the alarm_info SQLite table and converts between rows and AlarmInfo objects.
 * Every public method first asks DbHelper.getDbWrapper for the shared database, skips all work
 * when that call marks its DbResult as an error, and releases the wrapper in a finally block once
 * done. Inserts fill an AlarmInfo from JSON, insert it, then write the new row id back as both its
 * id and its sort_order, while reads return rows ordered by sort_order. Outcomes go back to
 * callers as DbResult values carrying a success flag, a message and, for reads, the loaded alarms.
 */
package com.jalribex.alarmbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.jalribex.alarmbase.alarm.AlarmList;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsDb {

    // Alarm table
    public static final String TABLE_NAME = "alarm_info";

    // Alarm table columns
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TIME = "time";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DAYS = "days";
    public static final String KEY_RINGTONE = "ringtone";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_ROS = "ros";
    public static final String KEY_VOLUME = "volume";
    /**
     * Ascending order of this column is the list order that getAlarms returns.
     */
    public static final String KEY_SORT_ORDER = "sort_order";

    /**
     * Package-visible so DbHelper's onCreate can run it; IF NOT EXISTS makes a second run
     * harmless, and sort_order falls back to -1 until the insert methods overwrite it with the row
     * id.
     */
    static final String CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_ENABLED + " INTEGER NOT NULL, "
        + KEY_DESCRIPTION + " TEXT, "
        + KEY_TIME + " INTEGER NOT NULL, "
        + KEY_DURATION + " INTEGER NOT NULL, "
        + KEY_DAYS + " TEXT, "
        + KEY_RINGTONE + " TEXT, "
        + KEY_VIBRATE + " INTEGER NOT NULL, "
        + KEY_ROS + " INTEGER NOT NULL, "
        + KEY_VOLUME + " INTEGER NOT NULL, "
        + KEY_SORT_ORDER + " INTEGER NOT NULL DEFAULT -1"
        + ");";

    /**
     * Used for holding the new sort order for an alarm row.
     *
     * @see setNewSortOrder
     */
    public static class AlarmSortOrder {
        /**
         * Pairs an alarm row id with the sort_order value that setNewSortOrder writes for it.
         */
        public long id;
        public int newOrderLocation;

        public AlarmSortOrder(long alarmId, int newSortOrder) {
            id = alarmId;
            newOrderLocation = newSortOrder;
        }
    }

    /**
     * Inserts a new alarm into the db, and if successful, sets the new row id
     * into the AlarmInfo as its id and as its sort order.
     */
    public static DbResult<Boolean> createNewAlarm(Context context, AlarmInfo info,
            JSONObject alarmVals) {
        /* Start by getting the new alarm's values. */
        info.populateFromJsonObject(context, alarmVals);

        // The result starts as a success; getDbWrapper flips it to an error when the database
        // can't be acquired, and the wrapper is then null, so nothing below may touch it.
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            /* Get content values for the alarm that we are adding. */
            ContentValues alarmVal = info.getContentValues();
            try {
                // insertOrThrow reports failure by throwing, which the outer catch turns into an
                // error result; the -1 branch handles a returned failure value.
                long insertedRow = dbWrapper.get().insertOrThrow(TABLE_NAME, null, alarmVal);

                if (insertedRow == -1) {
                    /* Error inserting alarm into the database. */
                    result = result.setError("return There was an error adding the alarm.");
                } else {
                    /* Successfully inserting into the database. */
                    /* Set up this alarm, its id and sort order. */
                    info.id = insertedRow;
                    // The row id doubles as the sort order; AUTOINCREMENT never reuses or lowers
                    // ids, so a new row with id 12 sorts after every row whose sort_order is still
                    // an earlier id.
                    info.sortOrder = insertedRow;

                    /* Change its sort_order in the db. */
                    alarmVal.clear();
                    // The values were cleared first, so the update below writes only sort_order
                    // and leaves the just-inserted columns alone.
                    alarmVal.put(KEY_SORT_ORDER, insertedRow);

                    // A failure here is only logged; the row already exists, so the call still
                    // reports success, and the row keeps the sort_order it was inserted with.
                    try {
                        int affectedRow = dbWrapper.get()
                            .update(TABLE_NAME, alarmVal, KEY_ROW_ID + "=" + insertedRow, null);
                        if (affectedRow < 1) {
                            Logger.w("Didn't find the new row to update sort_order for alarm.id = "
                                + insertedRow);
                        }
                    } catch (Exception e) {
                        Logger.e("Unable to update the sort order for alarm id " + insertedRow, e);
                    }

                    Logger.i("Successfully added a new alarm to the db.");
                    result = result.setSuccess(true, "Successfully added a new alarm.");
                }
            } catch (Exception e) {
                Logger.e("Caught an exception", e);
                result = result.setError("There was an error adding the alarm.");
            } finally {
                // Runs on every path once a wrapper was obtained, clearing the values and
                // releasing the wrapper.
                alarmVal.clear();
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Inserts all of the new alarms into the db, and if successful, sets each
     * new row id into its AlarmInfo as its id and as its sort order.
     */
    public static DbResult<Boolean> createNewAlarms(Context context, AlarmList alarms,
            JSONArray alarmsVals) {
        // Set when any JSON entry fails to parse; such entries are skipped at insert time and make
        // a successful result partial.
        boolean anyError = false;

        /* Get the new alarms' values. */
        Logger.i("Populating alarms from alarmsVals");
        // Holds one ContentValues per alarm at the same index, or null where populating from JSON
        // failed; alarmsVals is read by the same index, so if it is shorter than the list,
        // getJSONObject throws for the extra alarms and they are marked null.
        ContentValues[] alarmsVal = new ContentValues[alarms.size()];
        for (int i = 0; i < alarms.size(); i++) {
            try {
                alarms.get(i).populateFromJsonObject(context, alarmsVals.getJSONObject(i));
                alarmsVal[i] = alarms.get(i).getContentValues();
            } catch (JSONException e) {
                Logger.e("Error getting alarmVal from JSONArray", e);
                alarmsVal[i] = null;
                anyError = true;
            }
        }

        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        // The JSON is parsed before the database is requested, so the alarms are populated even
        // when acquisition fails and nothing is saved.
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            if (anyError) {
                result.setPartial(true);
            }

            // Stays false unless at least one insert completes, and it decides between error and
            // success below.
            boolean anySuccess = false;

            try {
                for (int i = 0; i < alarmsVal.length; i++) {
                    if (alarmsVal[i] != null) {
                        try {
                            long insertedId = dbWrapper.get()
                                .insertOrThrow(TABLE_NAME, null, alarmsVal[i]);
                            // A failed insert skips only this alarm: its id and sortOrder stay
                            // unchanged, and the result is not marked partial.
                            if (insertedId == -1) {
                                /* Error inserting alarm into the database. */
                                continue;
                            }

                            /* Successfully inserting alarm into the database. */
                            /* Set it up, its id and sort order in the list. */
                            alarms.get(i).id = insertedId;
                            alarms.get(i).sortOrder = insertedId;

                            /* Change its sort_order in the db. */
                            alarmsVal[i].clear();
                            alarmsVal[i].put(KEY_SORT_ORDER, insertedId);

                            // Only SQLException is caught at this level, so other exceptions leave
                            // the whole loop for the outer catch, which reports an error even when
                            // earlier alarms were already inserted.
                            try {
                                int affectedRow = dbWrapper.get().update(TABLE_NAME, alarmsVal[i],
                                    KEY_ROW_ID + "=" + insertedId, null);
                                if (affectedRow < 1) {
                                    Logger.w("Didn't find the new row to update sort_order for alarm.id = "
                                        + insertedId);
                                }
                            } catch (SQLException e) {
                                Logger.e("Unable to update the sort order for alarm id "
                                    + insertedId, e);
                            }

                            /* Finally, clear the alarmValues. */
                            alarmsVal[i].clear();

                            Logger.i("Successfully added a new alarm to the db.");
                            anySuccess = true;
                        } catch (SQLException e) {
                            Logger.e("Caught SQLException while inserting new alarm", e);
                        }
                    }
                }

                // For example, three alarms with one bad JSON entry and two inserts give a success
                // with the partial message, while an empty list or no completed inserts gives an
                // error.
                if (!anySuccess) {
                    result = result
                        .setError("There was an error adding the alarms. Please try again.");
                } else if (result.isPartial()) {
                    result = result.setSuccess(true,
                        "There was an error adding some of the alarms.");
                } else {
                    result = result.setSuccess(true, "Alarms added successfully.");
                }
            } catch (Exception e) {
                Logger.e("Caught an exception", e);
                result = result.setError("There was an error adding the alarms. Please try again.");
            } finally {
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Saves an already added alarm into the db. The alarm needs to already exist
     * in the db, this is based on its id.
     */
    public static DbResult<Boolean> saveAlarm(AlarmInfo alarm) {
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            ContentValues alarmValues = alarm.getContentValues();
            try {
                // The WHERE clause matches by id only, so an alarm that was never inserted, or was
                // already deleted, updates nothing; that case is logged and still reported as a
                // success.
                long affectedRow = dbWrapper.get().update(TABLE_NAME, alarmValues,
                    KEY_ROW_ID + "=" + alarm.id, null);
                if (affectedRow < 1) {
                    Logger.w("Didn't find any rows to update for alarm.id = " + alarm.id);
                }
                result = result.setSuccess(true, "Alarm successfully saved.");
            } catch (Exception e) {
                Logger.e("Caught an exception", e);
                result = result.setError("There was an error saving the alarm.");
            } finally {
                alarmValues.clear();
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Saves an updated list of already added alarms into the db. The alarms need
     * to already exist in the db, this is based on the ids.
     * <P>
     * This saves all of the alarms!
     */
    public static DbResult<Boolean> saveAlarms(AlarmList alarms) {
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            // All values are built before any update, so the loop below pairs vals.get(i) with
            // alarms.get(i) by index.
            ArrayList<ContentValues> vals = new ArrayList<ContentValues>(alarms.size());
            for (AlarmInfo a : alarms) {
                vals.add(a.getContentValues());
            }

            try {
                // No transaction wraps these updates, so an exception partway through leaves the
                // earlier rows updated while the result reports an error.
                for (int i = 0; i < alarms.size(); i++) {
                    long affectedRows = dbWrapper.get().update(TABLE_NAME, vals.get(i),
                        KEY_ROW_ID + "=" + alarms.get(i).id, null);
                    if (affectedRows < 1) {
                        Logger.w("Didn't find any rows to update for alarm.id = " + alarms.get(i).id);
                    }
                }
                result = result.setSuccess(true, "Alarms successfully saved.");
            } catch (Exception e) {
                Logger.e("Caught an exception", e);
                result = result.setError("There was an error saving the alarms.");
            } finally {
                vals.clear();
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Fetches a list of all of the AlarmInfo from the db, sorted by the
     * sort_order of all the alarms.
     * <p>
     * If there are no results, it will return a successful result with a
     * non-null AlarmList result but with a size of 0.
     */
    public static DbResult<AlarmList> getAlarms() {
        DbResult<AlarmList> result = new DbResult<AlarmList>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            Cursor c = null;
            try {
                // A null column selection loads every column for populateFromCursor, and SQLite
                // does the ordering on sort_order.
                c = dbWrapper
                    .get()
                    .query(TABLE_NAME, null, null, null, null, null, KEY_SORT_ORDER + " ASC", null);

                // moveToFirst is false for an empty table, which takes the else branch and returns
                // an empty list rather than null.
                if (c.moveToFirst() && c.getCount() != 0) {
                    AlarmList alarms = new AlarmList();

                    alarms.add(AlarmInfo.populateFromCursor(c));

                    while (c.moveToNext()) {
                        alarms.add(AlarmInfo.populateFromCursor(c));
                    }

                    result = result.setSuccess(alarms);
                } else {
                    result = result.setSuccess(new AlarmList());
                }
            } catch (Exception e) {
                Logger.e("There was an error getting all of the alarms", e);
                result = result.setError("There was an error getting the alarms.");
            } finally {
                // The cursor is closed before the wrapper is released, on success and on failure
                // alike.
                if (c != null) {
                    c.close();
                }
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Loads an individual alarm from the database.
     */
    public static DbResult<AlarmInfo> getAlarmById(long alarmId) {
        DbResult<AlarmInfo> result = new DbResult<AlarmInfo>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            Cursor c = null;
            try {
                // The limit "1" caps the query at one row, which is all an _id match can give.
                c = dbWrapper.get().query(TABLE_NAME, null, KEY_ROW_ID + " = " + Long.toString(alarmId),
                    null, null, null, null, "1");

                // An id with no matching row is reported as an error with a null result.
                if (!c.moveToFirst()) {
                    result = result.setError("There was an error getting the alarm.");
                } else {
                    // setSuccess returns this same object, so result needs no reassignment here.
                    result.setSuccess(AlarmInfo.populateFromCursor(c));
                }
            } catch (Exception e) {
                Logger.e("There was an error finding the alarm for id = " + alarmId, e);
                result = result.setError("There was an error getting the playlist.");
            } finally {
                if (c != null) {
                    c.close();
                }
                if (dbWrapper != null) {
                    dbWrapper.release();
                }
            }
        }

        return result;
    }

    /**
     * Changes the sort order for multiple alarms in the database, all within a
     * single transaction.
     */
    public static DbResult<Boolean> setNewSortOrder(ArrayList<AlarmSortOrder> newSortOrder) {
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            try {
                // All updates below share this transaction, so they take effect together or not at
                // all.
                dbWrapper.get().beginTransaction();
                /* Update the alarms' sort order. */
                ContentValues sortOrder = new ContentValues();
                // One ContentValues is reused for every alarm; put replaces the sort_order value
                // on each pass, so each update writes only that alarm's new position.
                for (AlarmSortOrder alarm : newSortOrder) {
                    sortOrder.put(AlarmsDb.KEY_SORT_ORDER, alarm.newOrderLocation);
                    // Each update must touch exactly one row; an id with no row gives 0 and aborts
                    // the whole change.
                    if (dbWrapper.get().update(AlarmsDb.TABLE_NAME, sortOrder,
                        KEY_ROW_ID + "=" + alarm.id, null) != 1) {
                        /* Didn't update correct number of rows! */
                        Logger.e("Had a problem setting the new sort order - No affected rows");
                        result = result
                            .setError("There was an error setting the sort order for the alarms.");
                        // Returning here skips setTransactionSuccessful, so the finally block's
                        // endTransaction rolls back every update already made in this loop.
                        return result;
                    }
                }
                // Reached only when every update touched one row; an empty list reaches it at once
                // and commits nothing, still as a success.
                dbWrapper.get().setTransactionSuccessful();
                result = result.setSuccess(true);
            } catch (Exception e) {
                Logger.e("Had a problem setting the new sort order", e);
                result = result.setError("There was an error setting the sort order for the alarms.");
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran before it, and this
                // finally block runs it on the early return and on exceptions too.
                dbWrapper.get().endTransaction();
                dbWrapper.release();
            }
        }

        return result;
    }

    /**
     * Deletes a single alarm from the database.
     */
    public static DbResult<Boolean> deleteAlarm(AlarmInfo alarm) {
        // A null alarm is rejected before the database is touched.
        if (alarm == null) {
            return new DbResult<Boolean>().setError("There was a problem deleting the alarm.");
        } else {
            // Builds a clause such as _id=42 and hands it to deleteAlarmWhere.
            return deleteAlarmWhere(KEY_ROW_ID + "=" + Long.toString(alarm.id));
        }
    }

    /**
     * Deletes multiple alarms in the db.
     */
    public static DbResult<Boolean> deleteAlarms(AlarmList alarms) {
        // An empty list is an error and never reaches deleteAlarmWhere, so the where clause built
        // below always has at least one term.
        if (alarms.size() == 0) {
            return new DbResult<Boolean>().setError("There were no alarms to delete.");
        } else {
            StringBuilder where = new StringBuilder();
            for (AlarmInfo alarm : alarms) {
                // Terms are joined with OR, so ids 3 and 7 give "_id=3 OR _id=7", and any row
                // matching one of the ids is deleted.
                if (where.length() != 0) {
                    where.append(" OR ");
                }
                where.append(KEY_ROW_ID + "=" + Long.toString(alarm.id));
            }

            return deleteAlarmWhere(where.toString());
        }
    }

    /**
     * Runs one delete with the given clause and maps its outcome to a result: an empty clause is
     * refused before any delete runs, and a delete that removes no rows counts as an error, as
     * does any exception.
     */
    private static DbResult<Boolean> deleteAlarmWhere(String where) {
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            try {
                if ("".equals(where)) {
                    Logger.w("Tried deleting using an empty where clause");
                    result = result.setError("There were no playlists to delete.");
                } else if (dbWrapper.get().delete(TABLE_NAME, where, null) < 1) {
                    Logger.w("Didn't find any rows to delete for where clause = " + where);
                    result = result.setError("There were no playlists to delete.");
                } else {
                    result = result.setSuccess(true, "Playlist(s) successfully deleted.");
                }
            } catch (Exception e) {
                Logger.e("There was an error deleting playlists", e);
                result = result
                    .setError("There was an error deleting the playlists. Please try again later.");
            } finally {
                dbWrapper.release();
            }
        }

        return result;
    }

    /**
     * Rewrites the ringtone column of every alarm whose ringtone equals oldName to newName.
     * Nothing is returned, so success or failure only shows up in the log.
     */
    public static void playlistNameChanged(String oldName, String newName) {
        DbResult<Boolean> result = new DbResult<Boolean>();
        DbWrapper dbWrapper = null;
        dbWrapper = DbHelper.getDbWrapper(result);

        if (!result.isError()) {
            try {
                ContentValues newPlaylistNameValue = new ContentValues();
                newPlaylistNameValue.put(KEY_RINGTONE, newName);

                // sqlEscapeString wraps the name in single quotes and doubles any inner quote, so
                // it's becomes 'it''s' and can be spliced into the clause as a literal.
                String where = DatabaseUtils.sqlEscapeString(oldName);

                long affectedEntries = dbWrapper.get().update(TABLE_NAME, newPlaylistNameValue,
                    KEY_RINGTONE + "=" + where, null);
                // No matching rows is expected when no alarm used that name, and it is only
                // logged.
                if (affectedEntries < 1) {
                    Logger.w("Didn't find any playlists named " + oldName + " to update");
                } else {
                    Logger.i("Updated " + affectedEntries + " playlists that had the old name "
                        + oldName + " to use the new name " + newName);
                }
            } catch (Exception e) {
                Logger.e("There was an error updating the playlists for the old name " + oldName, e);
            } finally {
                dbWrapper.release();
            }
        }
    }
}
