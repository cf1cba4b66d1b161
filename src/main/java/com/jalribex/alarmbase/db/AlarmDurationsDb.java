/*
 * Stores alarm durations in milliseconds in a SQLite table where each duration is unique and
 * carries a protect flag, and five protected default rows are kept. Most public methods get a
 * DbWrapper from DbHelper and pass in a DbResult that reports any failure. They then call a
 * private overload that takes the open wrapper and release the wrapper when it is done. Outcomes
 * come back as DbResult values that carry success, error or partial state and a user-facing
 * message. The delete paths only ever remove rows whose protect value is 0, and checkDefaults
 * re-inserts or re-protects the defaults.
 */
package com.jalribex.alarmbase.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.jalribex.alarmbase.duration.AlarmDurationInfo;
import com.jalribex.alarmbase.duration.AlarmDurationList;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.utils.Logger;

import java.util.Iterator;

public class AlarmDurationsDb {
	public final static String TABLE_NAME = "alarm_durations";
	public final static String KEY_DURATION = "duration";
	public final static String KEY_ROW_ID = "_id";
	/**
	 * Written as 1 or 0 by every insert here; rows holding 1 are refused by deleteDuration and
	 * deleteDurations.
	 */
	public final static String KEY_PROTECT = "protect";
	
    /*
     * duration is in ms
     */
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
			+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_DURATION + " INTEGER NOT NULL UNIQUE, "
			+ KEY_PROTECT + " INTEGER NOT NULL);" 
			+ "INSERT INTO " + TABLE_NAME + " (" + KEY_DURATION + ", " + KEY_PROTECT + ") VALUES (5000, 1), (30000, 1), (60000, 1), (300000, 1), (600000, 1);";
	
	/**
	 * Returns true only when a row has this exact duration and this protect flag. If DbHelper
	 * flags an error, the result is returned at once and there is no wrapper to release.
	 */
	public static DbResult<Boolean> isDurationInDb(long durationMs, boolean protect) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		// DbHelper reports failure by marking result instead of throwing, so the check must come
		// before any use of the wrapper.
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;
		
		result = isDurationInDb(dbWrapper, result, durationMs, protect);
		dbWrapper.release();
		
		return result;
	}
	
	@SuppressLint("NewApi")
	private static DbResult<Boolean> isDurationInDb(DbWrapper dbWrapper, DbResult<Boolean> result,
			long durationMs, boolean protect) {
		boolean isInDb;
		String protectString = Utils.bToS(protect);
		
		// Both branches build the same condition by concatenating the long and the protect string,
		// with no selection arguments. On API 11 and up DatabaseUtils.queryNumEntries does the
		// count; older releases run COUNT(*) directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				isInDb = DatabaseUtils.queryNumEntries(dbWrapper.get(), TABLE_NAME,
						KEY_DURATION + "=" + durationMs + " AND "
						+ KEY_PROTECT + "=" + protectString) > 0;
				
				return result.setSuccess(isInDb);
			} catch (Exception e) {
				Logger.e("Couldn't check if duration is in db API >= 11", e);
				return result.setError("There was an error checking if the duration is in the db.");
			}
		} else {
			Cursor cursor = null;
			
			try {
				cursor = dbWrapper.get().rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE "
						+ KEY_DURATION + "=" + durationMs + " AND " + KEY_PROTECT + "=" + protectString,
						null);
				// COUNT(*) always yields one row, so moveToFirst lands on it even when nothing
				// matches, and the count reads 0.
				cursor.moveToFirst();
				isInDb = cursor.getInt(0) > 0;
				
				return result.setSuccess(isInDb);
			} catch (Exception e) {
				Logger.e("Couldn't check if duration is in db API < 11", e);
				return result.setError("There was an error checking if the duration is in the db.");
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
	
	public static DbResult<Boolean> isDurationProtected(long durationMs) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;

		result = isDurationProtected(dbWrapper, result, durationMs);
		dbWrapper.release();
		
		return result;
	}
	
	/**
	 * Since duration is UNIQUE, the query returns at most one row; an unknown duration gives an
	 * error result rather than false.
	 */
	private static DbResult<Boolean> isDurationProtected(DbWrapper dbWrapper, DbResult<Boolean> result,
			long durationMs) {
		boolean isProtected;
		Cursor cursor = null;
		
		try {
			cursor = dbWrapper.get().rawQuery("SELECT " + KEY_PROTECT + " FROM " + TABLE_NAME + " WHERE "
					+ KEY_DURATION + "=" + durationMs, null);
			
			if (cursor.moveToFirst()) {
				// The protect column is read as a string and converted with Utils.sToB rather than
				// compared as an integer.
				isProtected = Utils.sToB(cursor.getString(cursor.getColumnIndex(KEY_PROTECT)));
				
				return result.setSuccess(isProtected);
			} else {
				return result.setError("There was an error checking if the duration is protected.");
			}
		} catch (Exception e) {
			Logger.e("Couldn't check if is protected", e);
			return result.setError("There was an error checking if the duration is protected.");
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Always inserts an unprotected row; protected rows come only from addDurations entries
	 * flagged protected or from fixDefault.
	 */
	public static DbResult<Boolean> addDuration(long durationMs) {
		return insert(durationMs, false);
	}
	
	private static DbResult<Boolean> insert(long durationMs, boolean protect) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;
		
		result = insert(dbWrapper, result, durationMs, protect);
		dbWrapper.release();
		
		return result;
	}
	
	private static DbResult<Boolean> insert(DbWrapper dbWrapper, DbResult<Boolean> result,
			long durationMs, boolean protect) {
		// Accepts 1000 ms up to 86,399,999 ms. Integer division floors the hour count, so
		// 86,399,999 / 1000 / 60 / 60 = 23 passes while 86,400,000 gives 24 and is rejected.
		if (durationMs >= 1000 && (durationMs / 1000 / 60 / 60) < 24) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_DURATION, durationMs);
			initialValues.put(KEY_PROTECT, protect ? 1 : 0);
			
			try {
				// With CONFLICT_FAIL a duplicate duration can surface either as a -1 return or as
				// SQLiteConstraintException; both paths give the same "already exists" message.
				if (dbWrapper.get().insertWithOnConflict(TABLE_NAME, null, initialValues,
						SQLiteDatabase.CONFLICT_FAIL) == -1) {
					return result.setError("This duration already exists.");
				} else {
					return result.setSuccess(true);
				}
			} catch (SQLiteConstraintException ce) {
				Logger.e("Can't insert duration (" + Utils.getDurationString(durationMs) + ") - already exists", ce);
				return result.setError("This duration already exists.");
			} catch (Exception e) {
				Logger.e("There was an error inserting the alarm duration - " + durationMs + "("
						+ Utils.getDurationString(durationMs) + ") protect is " + protect, e);
				return result.setError("There was an error adding this duration.");
			} finally {
				initialValues.clear();
			}
		} else {
			return result.setError("The duration cannot be less than a second or greater than 24 hours.");
		}
	}
	
	public static DbResult<Boolean> addDurations(AlarmDurationList durationList) {
		return insertMultiple(durationList);
	}
	
	private static DbResult<Boolean> insertMultiple(AlarmDurationList durationList) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;
		
		result = insertMultiple(dbWrapper, result, durationList);
		dbWrapper.release();
		
		return result;
	}
	
	/**
	 * allErrors stays true until at least one insert succeeds. Every rejected entry (out of range,
	 * duplicate or other failure) marks the result partial. Example: [500, 5000, 120000] with 5000
	 * already stored: 500 fails the range check, 5000 is a duplicate, and 120000 is inserted, so
	 * the result is success with the "some of the durations" message. An empty list never clears
	 * allErrors and returns an error.
	 */
	private static DbResult<Boolean> insertMultiple(DbWrapper dbWrapper, DbResult<Boolean> result,
			AlarmDurationList durationList) {
		boolean allErrors = true;
		
		for (AlarmDurationInfo duration : durationList) {
			// Same range rule as the single insert: at least 1000 ms and fewer than 24 whole
			// hours.
			if (duration.durationMs >= 1000 && (duration.durationMs / 1000 / 60 / 60) < 24) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_DURATION, duration.durationMs);
				initialValues.put(KEY_PROTECT, duration.isProtected ? 1 : 0); 
				
				try {
					if (dbWrapper.get().insertWithOnConflict(TABLE_NAME, null, initialValues,
							SQLiteDatabase.CONFLICT_FAIL) == -1) {
						result.setPartial(true);
					} else {
						allErrors = false;
					}
				} catch (SQLiteConstraintException ce) {
					Logger.e("Can't insert duration (" + Utils.getDurationString(duration.durationMs) + ") - already exists", ce);
					result.setPartial(true);
				} catch (Exception e) {
					Logger.e("There was an error inserting the alarm duration - " + duration.durationMs
							+ "(" + Utils.getDurationString(duration.durationMs) + ") protect is " + duration.isProtected, e);
					result.setPartial(true);
				}  finally {
					initialValues.clear();
				}
			} else {
				result.setPartial(true);
			}
		}
		
		if (allErrors) {
			return result.setError("There was an error adding the durations. Please try again.");
		} else if (result.isPartial()) {
			return result.setSuccess(true, "There was an error adding some of the durations.");
		} else {
			return result.setSuccess(true, "Durations added successfully.");
		}
	}
	
	/**
	 * Refuses when the entry is flagged protected, or when the stored state makes it undeletable,
	 * meaning no matching row exists or the stored row is protected. The delete clause also
	 * demands protect=0 as a second guard. The finally block releases the wrapper on every path
	 * after it is acquired.
	 */
	public static DbResult<Boolean> deleteDuration(AlarmDurationInfo duration) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;

		try {
			result = isDurationNotInDbOrProtected(dbWrapper, result, duration.durationMs, duration.isProtected);
			if (duration.isProtected || result.getResult()) {
				return result.setError("This duration can not be deleted.");
			} else {
				return deleteDurationWhere(dbWrapper, result, KEY_DURATION + "=" + duration.durationMs
						+ " AND " + KEY_PROTECT + "=0");
			}
		} finally {
			dbWrapper.release();
		}
	}

	/**
	 * Changes the caller's list: entries that are protected or undeletable are removed, so
	 * afterwards the list holds only the durations that went into the delete. An exception during
	 * the check skips the entry without removing it.
	 */
	public static DbResult<Boolean> deleteDurations(AlarmDurationList durationList) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;
		
		int originalListSize = durationList.size();
		StringBuilder where = new StringBuilder();
		Iterator<AlarmDurationInfo> durationListIter = durationList.iterator();
		while (durationListIter.hasNext()) {
			AlarmDurationInfo duration = durationListIter.next();
			
			try {
				result = isDurationNotInDbOrProtected(dbWrapper, result, duration.durationMs, duration.isProtected);
				if (duration.isProtected || result.getResult()) {
					durationListIter.remove();
					continue;
				}
			} catch (Exception e) {
				Logger.e("Got an error (most likely related to iterator)", e);
				continue;
			}
			
			// Terms are joined with OR, and SQLite binds AND tighter, so each pair groups
			// correctly. Example: 120000 and 45000 give "duration=120000 AND protect=0 OR
			// duration=45000 AND protect=0".
			if (where.length() != 0)
				where.append(" OR ");
			where.append(KEY_DURATION + "=" + duration.durationMs + " AND " + KEY_PROTECT + "=0");
		}
		
		// If every entry was filtered out, the clause is empty and this returns the "no durations
		// to delete" error.
		result = deleteDurationWhere(dbWrapper, result, where.toString());
		// The list shrinking marks partial only on a successful delete, so the caller can tell
		// that some requested durations were skipped.
		if (originalListSize != durationList.size() && result.isSuccess()) {
			result.setPartial(true);
		}
		
		dbWrapper.release();
		return result;
	}
	
	private static DbResult<Boolean> deleteDurationWhere(DbWrapper dbWrapper,
			DbResult<Boolean> result, String where) {
		// A blank clause is rejected before it reaches delete. Deleting zero rows is also reported
		// as an error, not as success.
		if ("".equals(where.trim())) {
			return result.setError("There were no durations to delete.");
		} else {
			try {
				if (dbWrapper.get().delete(TABLE_NAME, where, null) < 1) {
					Logger.w("Didn't find any rows to delete for where clause = " + where);
					
					return result.setError("There were no durations to delete.");
				} else {
					return result.setSuccess(true, "Duration(s) successfully deleted.");
				}
			} catch (Exception e) {
				Logger.e("There was an error deleting the alarm durations where " + where, e);
				return result.setError("There was an error deleting the durations. Please try again later.");
			}
		}
	}
	
	/**
	 * Rows are ordered by ascending duration; with includeProtected false, only rows with
	 * protect=0 are returned. An empty table gives success with an empty list, not an error.
	 */
	public static DbResult<AlarmDurationList> getDurations(boolean includeProtected) {
		DbResult<AlarmDurationList> result = new DbResult<AlarmDurationList>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return result;
		
		Cursor cursor = null;
		try {
			cursor = dbWrapper.get().query(TABLE_NAME, new String[] {KEY_DURATION, KEY_PROTECT},
					includeProtected ? null : KEY_PROTECT + "=0", null, null, null, KEY_DURATION + " ASC");
			// moveToFirst both tests for rows and positions the cursor, so the first row is read
			// here before the moveToNext loop.
			if (!cursor.moveToFirst())
				return result.setSuccess(new AlarmDurationList());
			
			AlarmDurationList durationList = new AlarmDurationList();
			long durationMs = cursor.getLong(cursor.getColumnIndex(KEY_DURATION));
			// Only a stored 1 counts as protected; any other value reads as unprotected.
			boolean isProtected = cursor.getInt(cursor.getColumnIndex(KEY_PROTECT)) == 1 ? true : false;
			durationList.add(new AlarmDurationInfo(durationMs, isProtected));
			while (cursor.moveToNext()) {
				durationMs = cursor.getLong(cursor.getColumnIndex(KEY_DURATION));
				isProtected = cursor.getInt(cursor.getColumnIndex(KEY_PROTECT)) == 1 ? true : false;
				durationList.add(new AlarmDurationInfo(durationMs, isProtected));
			}
			
			return result.setSuccess(durationList);
		} catch (Exception e) {
			Logger.e("There was an error getting the alarm durations", e);
			return result.setError("There was an error getting the durations.");
		} finally {
			if (cursor != null)
				cursor.close();
			// The wrapper is released in finally here, so the early empty-list return also
			// releases it.
			if (dbWrapper != null)
				dbWrapper.release();
		}
	}
	
	/**
	 * True means "cannot delete": no row matches both the duration and the flag, or the stored row
	 * for the duration is protected. It is false only when a matching unprotected row exists.
	 * Example: 5000 with flag false while the default row stores protect 1: the first query finds
	 * no match, so the result is true. Both helper queries receive the same result object.
	 */
	public static DbResult<Boolean> isDurationNotInDbOrProtected(DbWrapper dbWrapper,
			DbResult<Boolean> result, long durationMs, boolean isProtected) {
		if (!isDurationInDb(dbWrapper, result, durationMs, isProtected).getResult()) {
			return result.setSuccess(true);
		} else if (isDurationProtected(dbWrapper, result, durationMs).getResult()) {
			return result.setSuccess(true);
		} else {
		    return result.setSuccess(false);
		}
	}
	
	/*
	 * Makes sure the default durations exist and are protected.
	 */
	public static void checkDefaults() {
		DbResult<Boolean> result = new DbResult<Boolean>();
		
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError())
			return;

		// Each default is checked in its own try, so a failure on one does not stop the rest, and
		// exceptions are dropped. The check asks for protect true, so a default stored unprotected
		// counts as missing and goes to fixDefault.
		try {
			if (!isDurationInDb(dbWrapper, result, 5000, true).getResult())
				fixDefault(dbWrapper.get(), 5000, true);
		} catch (Exception e) { }
		try {
			if (!isDurationInDb(dbWrapper, result, 30000, true).getResult())
				fixDefault(dbWrapper.get(), 30000, true);
		} catch (Exception e) { }
		try {
			if (!isDurationInDb(dbWrapper, result, 60000, true).getResult())
				fixDefault(dbWrapper.get(), 60000, true);
		} catch (Exception e) { }
		try {
			if (!isDurationInDb(dbWrapper, result, 300000, true).getResult())
				fixDefault(dbWrapper.get(), 300000, true);
		} catch (Exception e) { }
		try {
			if (!isDurationInDb(dbWrapper, result, 600000, true).getResult())
				fixDefault(dbWrapper.get(), 600000, true);
		} catch (Exception e) { }
		
		// Released only on the normal path after all five checks, since each check catches its own
		// exceptions.
		dbWrapper.release();
	}
	
	/**
	 * Tries a protected insert. If the duration already exists, shown by a -1 return or a
	 * constraint exception, the existing row is overwritten with update so protect is restored.
	 * Failures are only logged.
	 */
	private static void fixDefault(SQLiteDatabase db, long duration, boolean protect) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DURATION, duration);
		initialValues.put(KEY_PROTECT, protect ? 1 : 0);
		
		try {
			if (db.insertWithOnConflict(TABLE_NAME, null, initialValues,
					SQLiteDatabase.CONFLICT_FAIL) == -1) {
				Logger.w("Someone must've switched protected off for ("
						+ Utils.getDurationString(duration) + ")...fixing that");
				
				// Reuses the same values, so the duration is rewritten unchanged and protect is
				// set to the requested flag on the row that matches that duration.
				db.update(TABLE_NAME, initialValues, KEY_DURATION + "=" + duration, null);
			}
		} catch (SQLiteConstraintException ce) {
			Logger.w("Someone must've switched protected off for ("
					+ Utils.getDurationString(duration) + ")...fixing that");
		
			try {
				db.update(TABLE_NAME, initialValues, KEY_DURATION + "=" + duration, null);
			} catch (SQLException e) {
				Logger.e("Got a constraint exception and then got a sql exception trying "
						+ "to fix that...we'll try again later", e);
			} catch (IllegalStateException ise) {
				Logger.e("There was an error fixing the default alarm duration - " + duration
						+ "(" + Utils.getDurationString(duration) + ") protect is " + protect, ise);
			}
		} catch (SQLException se) {
			Logger.e("There was an error fixing the default alarm duration - " + duration
					+ "(" + Utils.getDurationString(duration) + ") protect is " + protect, se);
		} catch (IllegalStateException ise) {
			Logger.e("There was an error fixing the default alarm duration - " + duration
					+ "(" + Utils.getDurationString(duration) + ") protect is " + protect, ise);
		} finally {
			// Runs after the update paths as well, because finally executes once the inner
			// handlers have finished.
			initialValues.clear();
		}
	}
}
