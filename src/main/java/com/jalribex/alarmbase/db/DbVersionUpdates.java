/*
 * Applies one-off schema and data migrations, chosen by target version number. doVersionUpdate
 * dispatches on the exact version: 3 repairs the stored ringtone default and rewrites each alarm's
 * ringtone and volume, and 4 creates the playlists table from PlaylistsDb.CREATE_TABLE. Each step
 * catches and logs its own exceptions, so a failed migration does not propagate to the caller.
 */
package com.jalribex.alarmbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jalribex.alarmbase.alarm.AlarmList;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.RingtoneUtils;

import java.util.ArrayList;

public class DbVersionUpdates {

    /**
     * Only versions 3 and 4 have work; any other value returns without touching the database.
     */
    static void doVersionUpdate(Context context, SQLiteDatabase db, int newVersion) {
        if(newVersion == 3) {
            doVersion3Update(context, db);
        } else if(newVersion == 4) {
            doVersion4Update(context, db);
        }
    }

    private static void doVersion4Update(Context context, SQLiteDatabase db) {
        try {
            // CREATE_TABLE uses IF NOT EXISTS, so running this on a database that already has the
            // playlists table does nothing rather than failing.
            db.execSQL(PlaylistsDb.CREATE_TABLE);
            Logger.i("Updated db to v4");
        } catch(Exception e) {
            Logger.e("There was an error updating to dbv4", e);
        }
    }

    private static void doVersion3Update(Context context, SQLiteDatabase db) {
        ContentValues tempUpdateValues = new ContentValues();

        //Set a good default ringtone
        tempUpdateValues.put("name", "ringtone");
        tempUpdateValues.put("value", AlarmDefaultsDb.getRingtoneDefault(context));
        try {
            // Overwrites the value of an existing row named ringtone; no row is inserted when it
            // is absent.
            if(db.update("alarm_defaults", tempUpdateValues, "name=?", new String[] { "ringtone" }) == -1) {
                Logger.e("There was an error fixing the ringtone default.");
            }
        } catch(Exception e) {
            Logger.e("There was an error fixing the ringtone default.", e);
        } finally {
            tempUpdateValues.clear();
        }

        //Get all the current alarms
        Cursor c = null;
        AlarmList alarms = new AlarmList();
        try {
            c = db.query("alarm_info", null, null, null, null, null, null, null);
            // An empty alarm_info table is treated as a failure and returns early, so the default
            // fixed above stays, no alarm is touched and the completion message is not logged.
            if(c.moveToFirst() && c.getCount() != 0) {
                alarms.add(AlarmInfo.populateFromCursor(c));
                while(c.moveToNext()) {
                    alarms.add(AlarmInfo.populateFromCursor(c));
                }
            } else {
                Logger.e("Error updating the db to version 3");
                return;
            }
        } catch(Exception e) {
            Logger.e("Error updating the db to version 3", e);
            return;
        } finally {
            if (c != null && !c.isClosed()){
                c.close();
            }
        }

        //Prepare an array of bulk updates
        ArrayList<ContentValues> tempUpdateValuesList = new ArrayList<>(alarms.size());
        for(AlarmInfo alarm : alarms) {
            // A fresh instance per alarm is needed because each one is kept in the list for the
            // later bulk update.
            tempUpdateValues = new ContentValues();

            //Fix all ringtones
            String ringtone = RingtoneUtils.getRealPathFromUri(context, Uri.parse(alarm.ringtone));
            if(ringtone == null) {
                Logger.w("Couldn't get the path so switching to default");
                ringtone = AlarmDefaultsDb.getRingtoneDefault(context);
            }
            Logger.i("Updating ringtone from " + alarm.ringtone + " to " + ringtone);
            // A ringtone value is always put, so every alarm yields exactly one entry and
            // tempUpdateValuesList stays index-aligned with alarms, which the update loop below
            // relies on when it reads alarms.get(i).id.
            tempUpdateValues.put("ringtone", ringtone);
            //Fix all volumes
            if(alarm.volume > 100) {
                tempUpdateValues.put("volume", 100);
            }

            if (tempUpdateValues.size() > 0) {
                tempUpdateValuesList.add(tempUpdateValues);
            }
        }

        //Bulk update all of the alarms
        try {
            for(int i = 0; i < tempUpdateValuesList.size(); i++) {
                // Rows are matched by numeric id; an exception aborts the remaining updates while
                // the ones already written stay.
                if(db.update("alarm_info", tempUpdateValuesList.get(i), "_id=" + alarms.get(i).id, null) < 1) {
                    Logger.w("Didn't find any rows to update for alarm.id = " + alarms.get(i).id);
                }
            }
        } catch(Exception e) {
            Logger.e("Error updating the db to version 3", e);
        }

        Logger.i("Updated db to v3");
    }
}
