/*
 * Stores alarm defaults as name/value text rows in one SQLite table and converts them to and from
 * typed values. populateTable seeds nine rows. Each typed getter reads one row through getDefault,
 * which takes a wrapper from DbHelper, queries by name and falls back to a hard-coded value when
 * the row can't be read. Each setter turns its value into text and writes it through
 * insertOrUpdate, which relies on the UNIQUE name column to overwrite an existing row. Each
 * wrapper that is obtained is released in a finally block.
 */
package com.jalribex.alarmbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.RingtoneUtils;

import java.util.Calendar;

/**
 * Methods for interacting with an alarm_defaults table.
 */
public class AlarmDefaultsDb {
	public static final String TABLE_NAME = "alarm_defaults";
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";
	public static final String ROW_ENABLED = "enabled";
	public static final String ROW_DESCRIPTION = "description";
	public static final String ROW_TIME = "time";
	public static final String ROW_DURATION = "duration";
	public static final String ROW_DAYS = "days";
	public static final String ROW_RINGTONE = "ringtone";
	public static final String ROW_VIBRATE = "vibrate";
	public static final String ROW_ROS = "ros";
	public static final String ROW_VOLUME = "volume";

	/**
	 * The UNIQUE constraint on name keeps one row per setting and makes CONFLICT_REPLACE overwrite
	 * rather than duplicate; every value is stored as TEXT, so numbers and booleans are kept as
	 * their string forms.
	 */
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ " ( " + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_NAME + " TEXT NOT NULL UNIQUE, " + KEY_VALUE + " TEXT NOT NULL );";

	/**
	 * Populates the alarm defaults table with default values.
	 */
	static final void populateTable(Context context, SQLiteDatabase db) {
		// The size must equal the number of entries filled below; an unfilled slot would be null
		// when the loop reaches it.
		ContentValues[] defaults = new ContentValues[9];

		defaults[0] = new ContentValues();
		defaults[0].put(KEY_NAME, ROW_ENABLED);
		defaults[0].put(KEY_VALUE, "0");

		defaults[1] = new ContentValues();
		defaults[1].put(KEY_NAME, ROW_DESCRIPTION);
		defaults[1].put(KEY_VALUE, "");

		defaults[2] = new ContentValues();
		defaults[2].put(KEY_NAME, ROW_TIME);
		// Kept as "hours:minutes" without zero padding, which getTimeDefault splits on the colon;
		// "9:0" is 09:00.
		defaults[2].put(KEY_VALUE, "9:0");

		defaults[3] = new ContentValues();
		defaults[3].put(KEY_NAME, ROW_DURATION);
		// Milliseconds, so 30000 is 30 seconds.
		defaults[3].put(KEY_VALUE, "30000");

		defaults[4] = new ContentValues();
		defaults[4].put(KEY_NAME, ROW_DAYS);
		defaults[4].put(KEY_VALUE, "");

		defaults[5] = new ContentValues();
		defaults[5].put(KEY_NAME, ROW_RINGTONE);
		// Unlike the other rows, this seed comes from the device's current default ringtone path
		// rather than a literal.
		defaults[5].put(KEY_VALUE, getRingtoneDefault(context));

		defaults[6] = new ContentValues();
		defaults[6].put(KEY_NAME, ROW_VIBRATE);
		defaults[6].put(KEY_VALUE, "1");

		defaults[7] = new ContentValues();
		defaults[7].put(KEY_NAME, ROW_ROS);
		defaults[7].put(KEY_VALUE, "1");

		defaults[8] = new ContentValues();
		defaults[8].put(KEY_NAME, ROW_VOLUME);
		defaults[8].put(KEY_VALUE, "100");

		for (ContentValues value : defaults) {
			try {
				// insertOrThrow does not replace, so a name that already exists violates UNIQUE
				// and raises an SQLException, which is caught and logged so the remaining defaults
				// are still inserted.
				if (db.insertOrThrow(TABLE_NAME, null, value) == -1) {
					Logger.e("There was an error inserting/updating an alarm default.");
				}
			} catch (SQLException e) {
				Logger.e("There was an error inserting/updating an alarm default.", e);
			} finally {
				// Runs whether or not the insert succeeded.
				value.clear();
			}
		}
	}

	public static boolean getEnabledDefault() {
		return getBooleanDefault(ROW_ENABLED, false);
	}

	public static DbResult<Boolean> setEnabledDefault(boolean value) {
		// Booleans are stored as "1" or "0", the only two strings getBooleanDefault recognises.
		return insertOrUpdate(ROW_ENABLED, Integer.toString(value ? 1 : 0));
	}

	public static String getDescriptionDefault() {
		return getDefault(ROW_DESCRIPTION, "");
	}

	public static DbResult<Boolean> setDescriptionDefault(String value) {
		return insertOrUpdate(ROW_DESCRIPTION, value);
	}

	/**
	 * Gets the time as a time in milliseconds.
	 */
	public static long getTimeDefault() {
		// The stored string must hold a colon and two integers; otherwise the split or parse
		// throws, and nothing here catches it.
		String time = getDefault(ROW_TIME, "9:0");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Only hour and minute are replaced, so the date is today and seconds and milliseconds
		// keep the current clock: at 14:30:12 with "9:0" the result is today at 09:00:12, which is
		// already in the past.
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0])); // hours
		cal.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1])); // minutes

		return cal.getTimeInMillis();
	}

	public static DbResult<Boolean> setTimeDefault(String value) {
		return insertOrUpdate(ROW_TIME, value);
	}

	/**
	 * Gets the duration as a duration in milliseconds.
	 */
	public static long getDurationDefault() {
		return getLongDefault(ROW_DURATION, 30000);
	}

	public static DbResult<Boolean> setDurationDefault(long value) {
		return insertOrUpdate(ROW_DURATION, Long.toString(value));
	}

	public static String getDaysDefault() {
		return getDefault(ROW_DAYS, "");
	}

	public static DbResult<Boolean> setDaysDefault(String value) {
		return insertOrUpdate(ROW_DAYS, value);
	}

	/**
	 * Gets the default alarm ringtone.
	 * The default alarm ringtone set on the device is always used.
	 *
	 * @return the ringtone's path.
	 */
	public static String getRingtoneDefault(Context context) {
		// Reads the device default on every call, so this getter does not return the row written
		// by setRingtoneDefault.
		return RingtoneUtils.getDefaultRingtonePath(context);
	}

	public static DbResult<Boolean> setRingtoneDefault(String value) {
		return insertOrUpdate(ROW_RINGTONE, value);
	}

	public static boolean getVibrateDefault() {
		return getBooleanDefault(ROW_VIBRATE, true);
	}

	public static DbResult<Boolean> setVibrateDefault(boolean value) {
		return insertOrUpdate(ROW_VIBRATE, Integer.toString(value ? 1 : 0));
	}

	public static boolean getRosDefault() {
		return getBooleanDefault(ROW_ROS, true);
	}

	public static DbResult<Boolean> setRosDefault(boolean value) {
		return insertOrUpdate(ROW_ROS, Integer.toString(value ? 1 : 0));
	}

	public static int getVolumeDefault() {
		return getIntDefault(ROW_VOLUME, 100);
	}

	public static DbResult<Boolean> setVolumeDefault(int value) {
		return insertOrUpdate(ROW_VOLUME, Integer.toString(value));
	}

	/**
	 * A getDefault method for ints.
	 */
	private static int getIntDefault(String name, int defaultValue) {
		// The fallback is passed as text so that a missing row and an unparsable value both end as
		// defaultValue; for example a stored "abc" for volume gives 100.
		String value = getDefault(name, Integer.toString(defaultValue));
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A getDefault method for longs.
	 */
	private static long getLongDefault(String name, long defaultValue) {
		String value = getDefault(name, Long.toString(defaultValue));
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A getDefault method for booleans.
	 */
	private static boolean getBooleanDefault(String name, boolean defaultValue) {
		String value = getDefault(name, Integer.toString(defaultValue ? 1 : 0));
		// Only "1" yields true and only "0" yields false; any other stored text, such as "true",
		// yields false even when defaultValue is true, because the fallback applies only when the
		// row can't be read.
		return "0".equals(value) ? false : "1".equals(value);
	}

	/**
	 * Reads the stored value of a default, or returns defaultValue if it can't be read.
	 */
	private static String getDefault(String name, String defaultValue) {
		DbResult<Boolean> result = new DbResult<Boolean>();
		// getDbWrapper reports failure through result rather than by its return, so result must be
		// checked before the wrapper is used.
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError()) {
			return defaultValue;
		}

		Cursor c = null;
		String value = null;
		try {
			// UNIQUE already allows at most one matching row; the "1" limit just stops the scan
			// early.
			c = dbWrapper.get().query(
				TABLE_NAME,
				new String[]{
						KEY_VALUE
				},
				KEY_NAME + " = ?",
				new String[]{
						name
				},
				null,
				null,
				null,
				"1"
			);
			if (c.moveToFirst()) {
				value = c.getString(0);
			}
			else {
				Logger.e("There was an error getting the alarm default for " + name + " - cursor was empty");
			}
		} catch (SQLException e) {
			Logger.e("There was an error getting the alarm default for " + name, e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (dbWrapper != null) {
				dbWrapper.release();
			}
		}

		// value stays null both when no row matched and when the query threw, and in each case the
		// caller's fallback is returned.
		return value != null ? value : defaultValue;
	}

	/**
	 * Returns a cursor over every column and row, already moved to the first row, which the caller
	 * must close; returns null when the table is empty, the query fails or no wrapper is
	 * available.
	 */
	public static Cursor getDefaults() {
		DbResult<Boolean> result = new DbResult<Boolean>();
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError()) {
			return null;
		}

		Cursor c = null;
		try {
			c = dbWrapper.get().query(
					TABLE_NAME,
					null,
					null,
					null,
					null,
					null,
					null
				);
			if (c.moveToFirst()) {
				return c;
			}
			else {
				Logger.e("There was an error getting the alarm defaults - cursor was empty");
			}
		} catch (SQLException e) {
			Logger.e("There was an error getting the alarm defaults", e);
		} finally {
			if (dbWrapper != null) {
				dbWrapper.release();
			}
		}

		return null;
	}

	/**
	 * Stores the value of a default.
	 * @return A DbResult with Boolean, true if success.
	 */
	private static DbResult<Boolean> insertOrUpdate(String name, String value) {
		// Wrapper failures come back as an error result before any write is attempted.
		DbResult<Boolean> result = new DbResult<Boolean>();
		DbWrapper dbWrapper = DbHelper.getDbWrapper(result);
		if (result.isError()) {
			return result;
		}

		try {
			// Delegates to the overload taking the open database, so the wrapper is released in
			// one place whether the write succeeds or fails.
			if (!insertOrUpdate(dbWrapper.get(), name, value)) {
				return result.setError("An error occurred for this default.");
			}
		} finally {
			if (dbWrapper != null) {
				dbWrapper.release();
			}
		}

		return result.setSuccess(true);
	}

	/**
	 * Stores the value of a default, replacing any existing row with the same name.
	 * @return true if the row was written.
	 */
	private static boolean insertOrUpdate(SQLiteDatabase db, String name, String value) {
		ContentValues contentValue = new ContentValues();
		contentValue.put(KEY_NAME, name);
		contentValue.put(KEY_VALUE, value);

		try {
			// With CONFLICT_REPLACE, SQLite deletes the row holding the same name and inserts a
			// new one; since _id is not supplied, the replaced setting receives a new row id.
			if (db.insertWithOnConflict(TABLE_NAME, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
				Logger.e("There was an error inserting/updating the alarm default.");
				return false;
			}
		} catch (SQLException e) {
			Logger.e("There was an error inserting/updating the alarm default.", e);
			return false;
		} finally {
			// Runs on success, on a -1 return and on an exception alike.
			contentValue.clear();
		}

		return true;
	}

}
