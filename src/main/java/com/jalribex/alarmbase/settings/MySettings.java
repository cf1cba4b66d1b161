/*
 * Keeps the app's flags and choices in the default shared preferences and, on first start, moves
 * alarms and durations from an older per-key layout into the alarm and duration managers.
 * initPrefs is the entry point: it runs the migration, seeds the info dialog and backup/restore
 * flags, marks itself done and then creates the device UUID. The other static methods read or
 * write single keys through the private MyPreferenceManager. That helper caches one
 * SharedPreferences instance for the whole class, so the first call with a non-null Context fixes
 * the store that every later call uses.
 */
package com.jalribex.alarmbase.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.WhichRingtonePickerDialog;
import com.jalribex.alarmbase.db.AlarmDefaultsDb;
import com.jalribex.alarmbase.duration.AlarmDurationInfo;
import com.jalribex.alarmbase.duration.AlarmDurationList;
import com.jalribex.alarmbase.duration.MyDurationManager;
import com.jalribex.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySettings {
	
	/**
	 * Package-private because PreHcSettingsActivity passes these keys to findPreference, so each
	 * one must name a preference on its screen.
	 */
	static final String INFO_DIALOG_VERSION_KEY = "INFO_DIALOG_VERSION";
	static final String SHOW_INFO_DIALOG_KEY = "SHOW_INFO_DIALOG";
	static final String SEND_DEVELOPER_EMAIL_KEY ="SEND_DEVELOPER_EMAIL";
	static final String SEND_DEVELOPER_REPORT_KEY = "SEND_DEVELOPER_REPORT";
	static final String SHOW_ALARM_SET_NOTIFICATION_KEY = "SHOW_ALARM_SET_NOTIFICATION";
	
	/**
	 * Keys of the older layout, each followed by the alarm's numeric id; for example, the time of
	 * alarm 3 was stored under prefAlarmTime3.
	 */
	private static final String OLD_ENABLED_KEY = "prefEnabledDisabled";
	private static final String OLD_TIME_KEY = "prefAlarmTime";
	private static final String OLD_DURATION_KEY = "prefDuration";
	private static final String OLD_DAYS_KEY = "prefDays";
	private static final String OLD_RINGTONE_KEY = "prefRingtone";
	private static final String OLD_VIBRATE_KEY = "prefVibrate";
	private static final String OLD_ROS_KEY = "prefRos";
	private static final String OLD_ID_KEY = "prefUniqueID";
	private static final String OLD_VOLUME_KEY = "prefVolume";
	
	private static final String ALARM_RESTORE_IN_PROGRESS_KEY = "ALARM_RESTORE_IN_PROGRESS";
	private static final String ALARM_BACKUP_IN_PROGRESS_KEY = "ALARM_BACKUP_IN_PROGRESS";
	
	static final String RINGTONE_PICKER_ALWAYS_USE_DIALOG_KEY = "RINGTONE_PICKER_ALWAYS_USE_DIALOG";
	
	private static final String CREATE_DEFAULT_ALARM_KEY = "CREATE_DEFAULT_ALARM";
	
	private static final String ALARM_SORT_TYPE_KEY = "ALARM_SORT_TYPE";
	
	private static final String UUID_KEY = "MY_UUID";
	
	private static final String USING_OLD_SYSTEM_KEY = "USING_OLD_SYSTEM";
	
	// initialization of settings
	private final static String INIT_PREFS_KEY = "INIT_PREFS";
	
	/**
	 * Saved as the info dialog version on first init; until then getInfoDialogVersion reports -1.
	 */
	private final static int HARD_INFO_DIALOG_VERSION = 0;
	
	// initializes the preferences; only runs once, guarded by INIT_PREFS_KEY
	@SuppressLint("NewApi")
	public static void initPrefs(Context context) {

		// The migration runs before this method makes its own editor, because its commit clears
		// every key; writing the init keys first would lose them.
		if (!MyPreferenceManager.getBoolean(context, INIT_PREFS_KEY, false)) {
			updateFromOldSystemIfNeeded(context);
			// Read after a migration has cleared the store, so on that first run the key is absent
			// and the default true is used.
			boolean showInfoDialog = shouldShowInfoDialog(context);
			SharedPreferences.Editor editor = MyPreferenceManager.getEditor(context);
			editor.putBoolean(SHOW_INFO_DIALOG_KEY, showInfoDialog);
			editor.putInt(INFO_DIALOG_VERSION_KEY, HARD_INFO_DIALOG_VERSION);
			editor.putBoolean(ALARM_BACKUP_IN_PROGRESS_KEY, false);
			editor.putBoolean(ALARM_RESTORE_IN_PROGRESS_KEY, false);
			editor.putBoolean(INIT_PREFS_KEY, true);
			// apply writes to disk in the background and exists only from API 9, so older releases
			// fall back to the blocking commit.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			    editor.apply();
			} else {
			    editor.commit();
			}

			
			// initialize UUID (this creates the uuid and puts it in the settings)
			getUUID(context);
		}
		
	}
	
	public static boolean shouldShowInfoDialog(Context context) {
		return MyPreferenceManager.getBoolean(context, SHOW_INFO_DIALOG_KEY, true);
	}
	
	@SuppressLint("NewApi")
	public static void setShowInfoDialog(Context context, boolean showInfoDialog, int version) {
		// Both keys go into one edit, so the flag and the version are saved together.
		SharedPreferences.Editor editor = MyPreferenceManager.getEditor(context);
		editor.putInt(INFO_DIALOG_VERSION_KEY, version);
		editor.putBoolean(SHOW_INFO_DIALOG_KEY, showInfoDialog);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
		    editor.apply();
		} else {
		    editor.commit();
		}
	}
	
	public static int getInfoDialogVersion(Context context) {
		return MyPreferenceManager.getInt(context, INFO_DIALOG_VERSION_KEY, -1);
	}
	
	public static void setInfoDialogVersion(Context context, int version) {
		MyPreferenceManager.setInt(context, INFO_DIALOG_VERSION_KEY, version);
	}
	
	public static int getRingtonePickerAlwaysUse(Context context) {
		return MyPreferenceManager.getInt(context, RINGTONE_PICKER_ALWAYS_USE_DIALOG_KEY, WhichRingtonePickerDialog.ASK);
	}
	
	public static void setRingtonePickerAlwaysUse(Context context, int value) {
		MyPreferenceManager.setInt(context, RINGTONE_PICKER_ALWAYS_USE_DIALOG_KEY, value);
	}
	
	public static MyAlarmManager.SortType getAlarmSortType(Context context) {
		// -1 is passed when no sort type has been saved yet.
		return new MyAlarmManager.SortType(MyPreferenceManager.getInt(context, ALARM_SORT_TYPE_KEY, -1));
	}
	
	public static void setAlarmSortType(Context context, MyAlarmManager.SortType sortType) {
		MyPreferenceManager.setInt(context, ALARM_SORT_TYPE_KEY, sortType.type);
	}
	
	public static boolean shouldCreateDefaultAlarm(Context context) {
		// This is one-shot: the first call sees true, stores false and returns true, and every
		// later call returns false. The migration stores true again when it finds no old alarms.
		boolean shouldCreate = MyPreferenceManager.getBoolean(context, CREATE_DEFAULT_ALARM_KEY, true);
		if (shouldCreate) MyPreferenceManager.setBoolean(context, CREATE_DEFAULT_ALARM_KEY, false);
		return shouldCreate;
	}
	
	
	
	/**
	 * Both flags are reset to false by initPrefs and by clearBackupRestoreInProgressFlags.
	 */
	public static boolean isBackupInProgress(Context context) {
		return MyPreferenceManager.getBoolean(context, ALARM_BACKUP_IN_PROGRESS_KEY, false);
	}
	
	public static boolean isRestoreInProgress(Context context) {
		return MyPreferenceManager.getBoolean(context, ALARM_RESTORE_IN_PROGRESS_KEY, false);
	}

	public static void setBackupInProgress(Context context, boolean inProgress) {
		MyPreferenceManager.setBoolean(context, ALARM_BACKUP_IN_PROGRESS_KEY, inProgress);
	}
	
	public static void setRestoreInProgress(Context context, boolean inProgress) {
		MyPreferenceManager.setBoolean(context, ALARM_RESTORE_IN_PROGRESS_KEY, inProgress);
	}
	
	@SuppressLint("NewApi")
	public static void clearBackupRestoreInProgressFlags(Context context) {
        // One edit resets both flags, so they are written together.
        SharedPreferences.Editor editor = MyPreferenceManager.getEditor(context);
        editor.putBoolean(ALARM_RESTORE_IN_PROGRESS_KEY, false);
        editor.putBoolean(ALARM_BACKUP_IN_PROGRESS_KEY, false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            editor.apply();
        } else {
            editor.commit();
        }
	}
	
	public static boolean getShouldShowAlarmSetNotification(Context context) {
		return MyPreferenceManager.getBoolean(context, SHOW_ALARM_SET_NOTIFICATION_KEY, false);
	}
	
	static void setShouldShowAlarmSetNotification(Context context, boolean shouldShowAlarmSetNotification) {
		MyPreferenceManager.setBoolean(context, SHOW_ALARM_SET_NOTIFICATION_KEY, shouldShowAlarmSetNotification);
	}
	
	public static String getUUID(Context context) {
		// Returns the stored id; only the first call builds one. The id is a name-based UUID from
		// ANDROID_ID, else one from the telephony device id, else a random UUID. Name-based UUIDs
		// map the same bytes to the same value, so the id stays stable on a device even if the
		// stored copy is lost.
		String uuid = MyPreferenceManager.getString(context, UUID_KEY, null);
		if (uuid == null) {
			String androidId= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			uuid = "";
			try {
				// "9774d56d682e549c" is a known non-unique android id, fall back to the device id,
				// as for a device that gives none
				if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
					UUID deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					uuid = deviceUuid.toString();
				} else {
					// Reached when ANDROID_ID is null or is the listed shared value.
					String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					if (deviceId!=null) {
					UUID deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
					uuid = deviceUuid.toString();
					} else {
						uuid = UUID.randomUUID().toString();}
		
						}
			} catch (UnsupportedEncodingException e) {
				// Returns without storing, so the next call builds the id again.
				return uuid;
			}
			
			MyPreferenceManager.setString(context, UUID_KEY, uuid);
		}
		
		return uuid;
	}
	
	private static boolean updateFromOldSystemIfNeeded(Context context) {
		// Runs only while USING_OLD_SYSTEM_KEY is absent or true. It gathers every old alarm into
		// a JSONArray, gives them to MyAlarmManager, imports the duration list, then wipes the
		// store. It returns true whenever it ran, even after an error, and false when there was
		// nothing to migrate.
		boolean result = false;
		SharedPreferences oldPrefs = MyPreferenceManager.getPrefs(context);
		SharedPreferences.Editor editor = MyPreferenceManager.getEditor(context);
		
		if (oldPrefs.getBoolean(USING_OLD_SYSTEM_KEY, true)) {
			editor.putBoolean(USING_OLD_SYSTEM_KEY, false);
			try {
				Map<String, ?> allPrefs = oldPrefs.getAll();
				
				JSONArray alarms = new JSONArray();
				List<Integer> oldIds = new LinkedList<Integer>();
				for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
					// Each old alarm is found by its enabled key, and its id is the key's suffix:
					// prefEnabledDisabled12 gives 12.
					if (entry.getKey().startsWith(OLD_ENABLED_KEY)) {
						int oldId = Integer.parseInt(entry.getKey().replace(OLD_ENABLED_KEY, ""));
						// A failure on one alarm is logged and skipped, so the other alarms still
						// migrate.
						try {
							Logger.i("Pulling old alarm id " + oldId);
							JSONObject alarm = pullOldAlarm(context, oldPrefs, oldId);
							alarms.put(alarm);
						} catch (Exception e) {
							Logger.e("There was an error pulling an old alarm (id = " + oldId + ")", e);
						}
					}
				}
				
				if (alarms.length() > 0) {
					Logger.i("Adding alarms to migrate - " + alarms.toString());
					MyAlarmManager alarmMgr = MyAlarmManager.getInstance();
					alarmMgr.addAlarms(alarms);
					alarmMgr.initAlarms(false);
					
					// set not to create a default alarm if any migrated alarms were found
					editor.putBoolean(CREATE_DEFAULT_ALARM_KEY, false);
				} else {
					Logger.i("No alarms to migrate");
					// if there was no alarms to migrate, we will create a default alarm
					editor.putBoolean(CREATE_DEFAULT_ALARM_KEY, true);
				}
				
				// An empty stored list splits to [""]; empty entries are skipped, as parseLong would
				// throw on them and abort the migration before commit.
				if (oldPrefs.contains("prefDurationList")) {
					String oldDurationList = oldPrefs.getString("prefDurationList", null);
					pullOldDurationList(context, oldDurationList);
				}
				
				// On commit, Android applies clear before the puts made on this same editor. Every
				// old key is removed, while the USING_OLD_SYSTEM_KEY false and
				// CREATE_DEFAULT_ALARM_KEY values written above survive.
				editor.clear();
				
				editor.commit();
				
				result = true;
			} catch (Exception e) {
				Logger.e("Got an error while updating from old system...don't retry", e);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one alarm object. A missing key is only logged, and that field takes its
	 * AlarmDefaultsDb default. Description and volume are never read from the old layout, so they
	 * always take their defaults.
	 */
	private static JSONObject pullOldAlarm(Context context, SharedPreferences oldPrefs, int oldId) throws Exception {
		
		if (!oldPrefs.contains(OLD_ENABLED_KEY + oldId) ||
				!oldPrefs.contains(OLD_TIME_KEY + oldId) ||
				!oldPrefs.contains(OLD_DURATION_KEY + oldId) ||
				!oldPrefs.contains(OLD_DAYS_KEY + oldId) ||
				!oldPrefs.contains(OLD_RINGTONE_KEY + oldId) ||
				!oldPrefs.contains(OLD_VIBRATE_KEY + oldId) ||
				!oldPrefs.contains(OLD_ROS_KEY + oldId) ||
				!oldPrefs.contains(OLD_VOLUME_KEY + oldId)) {
			Logger.w("Missing a preference key for old alarm id " + oldId);
		}

		JSONObject alarm = new JSONObject();

		alarm.put("enabled", oldPrefs.getBoolean(OLD_ENABLED_KEY + oldId, AlarmDefaultsDb.getEnabledDefault()));
		alarm.put("description", AlarmDefaultsDb.getDescriptionDefault());
		alarm.put("time", oldPrefs.getLong(OLD_TIME_KEY + oldId, AlarmDefaultsDb.getTimeDefault()));
		alarm.put("duration", oldPrefs.getLong(OLD_DURATION_KEY + oldId, AlarmDefaultsDb.getDurationDefault()));
		alarm.put("days", oldPrefs.getString(OLD_DAYS_KEY + oldId, AlarmDefaultsDb.getDaysDefault()));
		alarm.put("ringtone", oldPrefs.getString(OLD_RINGTONE_KEY + oldId, AlarmDefaultsDb.getRingtoneDefault(context)));
		alarm.put("vibrate", oldPrefs.getBoolean(OLD_VIBRATE_KEY + oldId, AlarmDefaultsDb.getVibrateDefault()));
		alarm.put("ros", oldPrefs.getBoolean(OLD_ROS_KEY + oldId, AlarmDefaultsDb.getRosDefault()));
		alarm.put("volume", AlarmDefaultsDb.getVolumeDefault());

		return alarm;
	}
	
	// old durations are stored as a semicolon separated list
	private static void pullOldDurationList(Context context ,String s) {
		if (s != null) {

			// For example, "300000;600000" splits into two entries, and each becomes an
			// AlarmDurationInfo built with false; a null list adds nothing.
			String[] durations = s.split(";");
			
			AlarmDurationList durationList = new AlarmDurationList();
			
			for(String duration : durations) {
				if (duration.length() > 0)
					durationList.add(new AlarmDurationInfo(Long.parseLong(duration), false));
			}
			
			// All parsed durations are handed over in a single addDurations call.
			MyDurationManager.getInstance(context).addDurations(durationList);
			
		}
	}
	
	/**
	 * prefs is cached on first use and shared by every caller, so all MySettings methods read and
	 * write the same default preferences.
	 */
	private static class MyPreferenceManager {
		private static SharedPreferences prefs;
		
		private static SharedPreferences getPrefs(Context context) {
			// With a null context and nothing cached this returns null, and the caller's next
			// dereference then throws.
			if (prefs == null && context != null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			}
			return prefs;
		}
		
		
		public static SharedPreferences.Editor getEditor(Context context) {
			return getPrefs(context).edit();
		}
		
		@SuppressLint("NewApi")
		private static void commitOrApply(SharedPreferences.Editor editor) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}

		public static String getString(Context context, String key, String def) {
			return getPrefs(context).getString(key, def);
		}
		
		public static void setString(Context context, String key, String value) {
			commitOrApply(getPrefs(context).edit().putString(key, value));
		}
		
		public static int getInt(Context context, String key, int def) {
			return getPrefs(context).getInt(key, def);
		}
		
		public static void setInt(Context context, String key, int value) {
			commitOrApply(getPrefs(context).edit().putInt(key, value));
		}
		
		public static long getLong(Context context, String key, long def) {
			return getPrefs(context).getLong(key, def);
		}
		
		public static void setLong(Context context, String key, long value) {
			commitOrApply(getPrefs(context).edit().putLong(key, value));
		}
		
		public static float getFloat(Context context, String key, float def) {
			return getPrefs(context).getFloat(key, def);
		}
		
		public static void setFloat(Context context, String key, float value) {
			commitOrApply(getPrefs(context).edit().putFloat(key, value));
		}
		
		public static boolean getBoolean(Context context, String key, boolean def) {
			return getPrefs(context).getBoolean(key, def);
		}
		
		public static void setBoolean(Context context, String key, boolean value) {
			commitOrApply(getPrefs(context).edit().putBoolean(key, value));
		}
		
		public static boolean contains(Context context, String key) {
			return getPrefs(context).contains(key);
		}
	}

}
