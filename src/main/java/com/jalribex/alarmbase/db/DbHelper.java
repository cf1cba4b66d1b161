/*
 * Owns the single SQLiteOpenHelper for the app database and guards access to it with a fair
 * semaphore. initInstance must run before any data access: it creates the helper and opens the
 * database, and onOpen then releases the semaphore's first permit. getDbWrapper acquires a permit
 * and wraps the writable database together with the semaphore; if acquisition fails, it marks the
 * caller's DbResult as an error and returns null. onCreate builds the tables on a fresh install,
 * and onUpgrade applies each version step in order.
 */
package com.jalribex.alarmbase.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.android.utils.Logger;

import java.util.concurrent.Semaphore;

public class DbHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which steps
     * through every version in between.
     */
    public static final int DB_VERSION = 4;

    private MyOpenHelper myOpenHelperInstance = null;
    /**
     * Starts with zero permits, so any acquire blocks until onOpen releases one; fairness hands
     * the permit to waiting threads in arrival order.
     */
    private final Semaphore mutex;

    /**
     * Holder class: the instance is created when Singleton is first touched, and class
     * initialisation guarantees that happens once.
     */
    private static class Singleton {
        private static DbHelper instance = new DbHelper();
    }

    private DbHelper() {
        mutex = new Semaphore(0, true);
    }

    public static void initInstance(Context context) {
        // A later call does nothing once the helper exists.
        if (Singleton.instance.myOpenHelperInstance == null) {
            Singleton.instance.myOpenHelperInstance = new MyOpenHelper(Singleton.instance, context);
            /* Call to make sure the mutex was released in onOpen() */
            getInstance().myOpenHelperInstance.getWritableDatabase();
        }
    }

    private static DbHelper getInstance() {
        return Singleton.instance;
    }

    private static class DbAcquisitionException extends Exception {
        private static final long serialVersionUID = -1281117613671957582L;
    }

    /**
     * Callers must check result.isError() before using the return value, because a failed
     * acquisition leaves it null.
     */
    final static DbWrapper getDbWrapper(DbResult<?> result) {
        DbWrapper dbWrapper = null;
        try {
            dbWrapper = acquireDatabase();
        } catch (DbAcquisitionException e) {
            result.setDbAcquisitionFlag();
        }
        return dbWrapper;
    }

    /**
     * Blocks until a permit is free, then returns a wrapper holding the writable database and the
     * semaphore; interruption and any other failure are logged and turned into
     * DbAcquisitionException.
     */
    private static final DbWrapper acquireDatabase() throws DbAcquisitionException {
        try {
            getInstance().mutex.acquire();
            if (AlarmApplication.DEBUG_LOGS) {
                Logger.i("Acquired db");
            }
            return new DbWrapper(getInstance().myOpenHelperInstance.getWritableDatabase(),
                getInstance().mutex);
        } catch (InterruptedException e) {
            Logger.e("The thread waiting for a db was interrupted", e);
            throw new DbAcquisitionException();
        } catch (Exception e) {
            Logger.e("There was an error getting the db", e);
            throw new DbAcquisitionException();
        }
    }

    private static String getDbName(Context context) {
        // The file name comes from the application's app values, so the Context's application must
        // be an AlarmApplication or the cast fails.
        return ((AlarmApplication) context.getApplicationContext()).getAppValues().getDbName();
    }

    private static class MyOpenHelper extends SQLiteOpenHelper {
        private Context context;
        private DbHelper dbHelper;

        public MyOpenHelper(DbHelper dbHelper, Context context) {
            super(context, getDbName(context), null, DB_VERSION);
            this.context = context;
            this.dbHelper = dbHelper;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table is created in its own try block, so a failure in one is logged and the
            // rest are still created.
            try {
                db.execSQL(AlarmsDb.CREATE_TABLE);
            } catch (Exception e) {
                Logger.e("Problem creating the alarm table", e);
            }

            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS alarm_defaults ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, value TEXT NOT NULL );");
                // Fills alarm_defaults with its starting rows right after creating it, using the
                // same database handle.
                AlarmDefaultsDb.populateTable(context, db);
            } catch (Exception e) {
                Logger.e("Problem creating the defaults table", e);
            }

            try {
                /* execSQL runs a single statement, so the default rows are inserted separately. */
                db.execSQL("CREATE TABLE IF NOT EXISTS alarm_durations ( _id INTEGER PRIMARY KEY AUTOINCREMENT, duration INTEGER NOT NULL UNIQUE, protect INTEGER NOT NULL);");
                db.execSQL("INSERT INTO alarm_durations (duration, protect) VALUES (5000, 1), (30000, 1), (60000, 1), (300000, 1), (600000, 1);");
            } catch (Exception e) {
                Logger.e("Problem creating the duration table", e);
            }

            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, tracks TEXT NOT NULL DEFAULT '[]', shuffle INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT -1);");
            } catch (Exception e) {
                Logger.e("Problem creating the playlists table", e);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Releases a permit when the helper opens the database; the first such open happens in
            // initInstance.
            dbHelper.mutex.release();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies one step per version, in order: going from version 2 to 4 calls
            // doVersionUpdate with 3 and then with 4.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                DbVersionUpdates.doVersionUpdate(context, db, i);
            }
        }
    }
}
