/*
 * Holds one alarm's settings in public fields and converts them between a database cursor row, a
 * JSON object and ContentValues for writing back. Values can also come from the defaults table,
 * either row by row or as per-field fallbacks for keys missing from the JSON. Booleans are stored
 * as 1 or 0, and only exactly 1 reads back as true. The id is only read from a cursor, and
 * sortOrder travels only through the cursor and ContentValues; neither is part of the JSON or the
 * defaults.
 */
package com.jalribex.alarmbase.alarm.hide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalribex.alarmbase.db.AlarmDefaultsDb;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.RingtoneUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class AlarmInfo {
	public long id;
	public boolean enabled;
	public String description;
	public long time;
	public long duration;
	public String days;
	public String ringtone;
	public boolean vibrate;
	public boolean ros;
	public int volume;
	public long sortOrder;
	
	AlarmInfo() {
		
	}
	
	/**
	 * Reads the cursor's current row without moving it. Any exception, for instance from reading a
	 * column the cursor lacks, makes the whole result null rather than a half-filled object. Null
	 * description and days become empty strings, but a null ringtone is kept.
	 */
	public static AlarmInfo populateFromCursor(Cursor alarmCursor) {
		AlarmInfo alarmInfo = null;
		try {
			alarmInfo = new AlarmInfo();
			alarmInfo.id = alarmCursor.getLong(alarmCursor.getColumnIndex("_id"));
			alarmInfo.enabled = (alarmCursor.getInt(alarmCursor.getColumnIndex("enabled")) == 1);
			alarmInfo.description = alarmCursor.getString(alarmCursor.getColumnIndex("description"));
			if (alarmInfo.description == null) {
				alarmInfo.description = "";
			}
			alarmInfo.time = alarmCursor.getLong(alarmCursor.getColumnIndex("time"));
			alarmInfo.duration = alarmCursor.getLong(alarmCursor.getColumnIndex("duration"));
			alarmInfo.days = alarmCursor.getString(alarmCursor.getColumnIndex("days"));
			if (alarmInfo.days == null) {
				alarmInfo.days = "";
			}
			alarmInfo.ringtone = alarmCursor.getString(alarmCursor.getColumnIndex("ringtone"));
			alarmInfo.vibrate = (alarmCursor.getInt(alarmCursor.getColumnIndex("vibrate")) == 1);
			alarmInfo.ros = (alarmCursor.getInt(alarmCursor.getColumnIndex("ros")) == 1);
			alarmInfo.volume = alarmCursor.getInt(alarmCursor.getColumnIndex("volume"));
			alarmInfo.sortOrder = alarmCursor.getInt(alarmCursor.getColumnIndex("sort_order"));
		} catch (Exception e) {
			alarmInfo = null;
		}
		
		return alarmInfo;
	}

	/**
	 * Treats each default row as a name/value pair and sets the matching field; unknown names are
	 * skipped and a repeated name keeps its last value. The row is read before moveToNext, so the
	 * cursor must already be on its first row. On an exception, the fields set so far remain, and
	 * the cursor is still closed.
	 */
	public void populateFromDefaults() {
		Cursor defaultCursor = AlarmDefaultsDb.getDefaults();
		if (defaultCursor == null) {
			Logger.e("There was an error getting the alarm defaults - cursor was null");
			return;
		}
		try {
			String name;
			int valCol;
			do {
				name = defaultCursor.getString(defaultCursor.getColumnIndex("name"));
				valCol = defaultCursor.getColumnIndex("value");
				
				if (name.equals("enabled")) {
					enabled = (defaultCursor.getInt(valCol) == 1);
				} else if (name.equals("description")) {
					description = defaultCursor.getString(valCol);
					if (description == null) {
						description = "";
					}
				} else if (name.equals("time")) {
					// The default time is stored as text and converted to milliseconds here.
					time = Utils.getAlarmTimeInMillis(defaultCursor.getString(valCol));
				} else if (name.equals("duration")) {
					duration = defaultCursor.getLong(valCol);
				} else if (name.equals("days")) {
					days = defaultCursor.getString(valCol);
					if (days == null) {
						days = "";
					}
				} else if (name.equals("ringtone")) {
					ringtone = defaultCursor.getString(valCol);
				} else if (name.equals("vibrate")) {
					vibrate = defaultCursor.getInt(valCol) == 1;
				} else if (name.equals("ros")) {
					ros = defaultCursor.getInt(valCol) == 1;
				} else if (name.equals("volume")) {
					volume = defaultCursor.getInt(valCol);
				}
				
			} while (defaultCursor.moveToNext());
			
			Logger.i("Populated alarm with default vals - " + getAlarmJson().toString());
		} catch (Exception e) {
			Logger.e("There was an error populating the alarm with defaults from the cursor", e);
		} finally {
			if (defaultCursor != null) {
				defaultCursor.close();
			}
		}
	}
	
	/**
	 * A null object falls back entirely to the defaults table. Otherwise each missing key takes
	 * its per-field default, and if anything outside the ringtone block throws,
	 * populateFromDefaults overwrites every field that has a default row.
	 */
	public void populateFromJsonObject(Context context, JSONObject alarmVals) {
		if (alarmVals == null) {
			populateFromDefaults();
			return;
		}
		try {	
			enabled = alarmVals.optBoolean("enabled", AlarmDefaultsDb.getEnabledDefault());
			description = alarmVals.optString("description", AlarmDefaultsDb.getDescriptionDefault());
			time = alarmVals.optLong("time", AlarmDefaultsDb.getTimeDefault());
			duration = alarmVals.optLong("duration", AlarmDefaultsDb.getDurationDefault());
			days = alarmVals.optString("days", AlarmDefaultsDb.getDaysDefault());
			try {
				// If no ringtone is given, the device default path is used. If that path does not
				// exist, or any step here throws, the stored default ringtone is used. A playlist
				// is kept as it is.
				ringtone = alarmVals.optString("ringtone", RingtoneUtils.getDefaultRingtonePath(context));
				if (!PlaylistInfo.isPlaylist(ringtone) && !RingtoneUtils.exists(context, ringtone)) {
					ringtone = AlarmDefaultsDb.getRingtoneDefault(context);
				} else if (!PlaylistInfo.isPlaylist(ringtone)) {
					// An existing non-playlist ringtone is replaced by the value
					// getRealPathFromUri returns for its parsed URI.
					ringtone = RingtoneUtils.getRealPathFromUri(context, Uri.parse(ringtone));
				}
			} catch (Exception e) {
				ringtone = AlarmDefaultsDb.getRingtoneDefault(context);
			}
			vibrate = alarmVals.optBoolean("vibrate", AlarmDefaultsDb.getVibrateDefault());
			ros = alarmVals.optBoolean("ros", AlarmDefaultsDb.getRosDefault());
			volume = alarmVals.optInt("volume", AlarmDefaultsDb.getVolumeDefault());
			// Only the upper bound is enforced: 150 becomes 100, while a value below 0 passes
			// through unchanged.
			if (volume > 100) {
				volume = 100;
			}
			
			Logger.i("Populated alarm with vals from json - " + getAlarmJson().toString());
		} catch (Exception e) {
			Logger.e("Couldn't populate alarm from json object...trying defaults", e);
			populateFromDefaults();
		}
	}
	
	public void setAlarmTime(Context context) {
		time = Utils.getAlarmTime(this, context);
	}
	
	/**
	 * An empty or whitespace-only days string marks a one-time alarm; any other content makes it
	 * repeating.
	 */
	public boolean isRepeating() {
		return (days.trim().length() > 0);
	}
	
	/**
	 * Writes the same nine keys that populateFromJsonObject reads, so the result can be fed back
	 * in; returns null if any put throws.
	 */
	public JSONObject getAlarmJson() {
		JSONObject retVal = new JSONObject();
		try {
			retVal.put("enabled", enabled);
			retVal.put("description", description);
			retVal.put("time", time);
			retVal.put("duration", duration);
			retVal.put("days", days);
			retVal.put("ringtone", ringtone);
			retVal.put("vibrate", vibrate);
			retVal.put("ros", ros);
			retVal.put("volume", volume);
		} catch (Exception e) {
			retVal = null;
		}
		
		return retVal;
	}
	
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put("enabled", enabled ? 1 : 0);
		vals.put("description", description);
		vals.put("time", time);
		vals.put("duration", duration);
		vals.put("days", days);
		vals.put("ringtone", ringtone);
		vals.put("vibrate", vibrate ? 1 : 0);
		vals.put("ros", ros ? 1 : 0);
		vals.put("volume", volume);
		vals.put("sort_order", sortOrder);
		return vals;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections and equals(Object) calls
	 * do not use it; two alarms match when their ids are equal.
	 */
	public boolean equals(AlarmInfo other) {
		return (this.id == other.id);
	}
	
	/**
	 * Returns the sortOrder difference narrowed to int: 3 against 5 gives -2, so the lower
	 * sortOrder comes first.
	 */
	public int compareBySortOrder(AlarmInfo other) {
		return (int)(sortOrder - other.sortOrder);
	}
	
	/**
	 * Compares only hour and minute in the default time zone, ignoring the date. The result stays
	 * -1 unless a later or equal time is found: 07:30 against 07:45 has equal hours and 30 < 45,
	 * so it stays -1; 08:00 against 07:59 gives 1; an equal hour and minute gives 0.
	 */
	public int compareByTime(AlarmInfo other) {
		int retVal = -1;
		Calendar thisCal = Calendar.getInstance();
		thisCal.setTimeInMillis(time);
		Calendar otherCal = Calendar.getInstance();
		otherCal.setTimeInMillis(other.time);
		
		if (thisCal.get(Calendar.HOUR_OF_DAY) == otherCal.get(Calendar.HOUR_OF_DAY)) {
			if (thisCal.get(Calendar.MINUTE) == otherCal.get(Calendar.MINUTE)) {
				retVal = 0;
			} else if (thisCal.get(Calendar.MINUTE) >= otherCal.get(Calendar.MINUTE)) {
				retVal = 1;
			}
		} else if (thisCal.get(Calendar.HOUR_OF_DAY) >= otherCal.get(Calendar.HOUR_OF_DAY)) {
			retVal = 1;
		}
		
		return retVal;
	}
}
