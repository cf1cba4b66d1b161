package com.jalribex.alarmbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.alarm.AlarmReceiver;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers shared by the alarm screens, services and databases.
 *
 * alarm.days holds values of R.array.day_values ("1".."7", the Calendar.DAY_OF_WEEK numbers,
 * Sunday..Saturday) joined by R.string.prefs_alarm_days_separator. "" means a one-shot alarm.
 */
public final class Utils {

	private static final int REPORT_TIMEOUT = 30000;

	private Utils() {
	}

	/* ---------- Alarm state and toasts ---------- */

	/**
	 * True between the alert broadcast and the end of ringing. Compares ids, and needs the
	 * service's going-off flag, which is cleared before the service finishes the alarm.
	 */
	public static boolean isAlarmGoingOff(AlarmInfo a) {
		if (a == null) {
			return false;
		}
		if (AlarmReceiver.hasAlarmAlertBeenReceived(a)) {
			return true;
		}
		AlarmInfo goingOff = AlarmGoneOffService.getGoingOffAlarm();
		return AlarmGoneOffService.isAlarmGoingOff() && goingOff != null && goingOff.id == a.id;
	}

	public static void showCantEditAlarmWhileGoingOffToast(Context context) {
		Toast.makeText(context, "You cannot edit an alarm while it is going off.", Toast.LENGTH_SHORT).show();
	}

	public static void showCantEditPlaylistsWhileGoingOffToast(Context context) {
		Toast.makeText(context, "You cannot edit playlists while an alarm is going off.", Toast.LENGTH_SHORT).show();
	}

	public static AdRequest generateAdRequest(Context context) {
		return new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	}

	/* ---------- Durations ---------- */

	/**
	 * Compact units with zero units left out, e.g. 5415000 gives "1h 30m 15s" and 0 gives "0s".
	 * Sub-second remainders are dropped.
	 */
	public static String getDurationString(long ms) {
		long secs = ms / 1000;
		StringBuilder sb = new StringBuilder();
		appendUnit(sb, secs / 3600, "h");
		appendUnit(sb, (secs % 3600) / 60, "m");
		appendUnit(sb, secs % 60, "s");
		return sb.length() == 0 ? "0s" : sb.toString();
	}

	private static void appendUnit(StringBuilder sb, long value, String unit) {
		if (value != 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(value).append(unit);
		}
	}

	/**
	 * Ringing time left: time + duration - now, clamped to [0, duration].
	 */
	public static long getAlarmRemainingTime(AlarmInfo a) {
		long remaining = a.time + a.duration - System.currentTimeMillis();
		return Math.max(0, Math.min(a.duration, remaining));
	}

	/**
	 * "Stopping in 25s", counting whole seconds up. "" for a null alarm.
	 */
	public static String getAlarmRemainingTimeString(AlarmInfo a) {
		if (a == null) {
			return "";
		}
		long remaining = getAlarmRemainingTime(a);
		return "Stopping in " + getDurationString(((remaining + 999) / 1000) * 1000);
	}

	/* ---------- Time of day ---------- */

	/**
	 * "H:M" (24 h, padded or not) to today's date at that time, with seconds and millis 0.
	 */
	public static long getAlarmTimeInMillis(String hm) {
		String[] parts = hm.split(":");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
		cal.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * The next occurrence of the alarm's hour and minute strictly after now. A one-shot alarm
	 * goes off today or tomorrow; a repeating one on the first selected weekday.
	 */
	public static long getAlarmTime(AlarmInfo a, Context ctx) {
		long now = System.currentTimeMillis();
		int hour = getAlarmHour(a);
		int minute = getAlarmMinute(a);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Set<Integer> days = getDayNumbers(a.days, ctx);
		if (days.isEmpty()) {
			if (cal.getTimeInMillis() <= now) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			return cal.getTimeInMillis();
		}
		for (int i = 0; i <= 7; i++) {
			if (days.contains(cal.get(Calendar.DAY_OF_WEEK)) && cal.getTimeInMillis() > now) {
				break;
			}
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal.getTimeInMillis();
	}

	public static int getAlarmHour(AlarmInfo a) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(a.time);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static int getAlarmMinute(AlarmInfo a) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(a.time);
		return cal.get(Calendar.MINUTE);
	}

	/**
	 * Time of day in the user's 12/24-hour setting.
	 */
	public static String getTimeString(long millis, Context ctx) {
		return DateFormat.getTimeFormat(ctx).format(new Date(millis));
	}

	public static String getTimeString(int hourOfDay, int minute, Context ctx) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		return getTimeString(cal.getTimeInMillis(), ctx);
	}

	/**
	 * For example "Fri, Mar 6 7:05 AM".
	 */
	public static String getDateTimeFromMillis(long millis, Context ctx) {
		return DateFormat.format("EEE, MMM d", millis) + " " + getTimeString(millis, ctx);
	}

	/**
	 * Time from now until alarmTime, e.g. "1d 7h 5m", or "less than a minute".
	 */
	public static String getTimeUntilAlarm(long alarmTime) {
		long minutes = (alarmTime - System.currentTimeMillis()) / 60000;
		if (minutes <= 0) {
			return "less than a minute";
		}
		StringBuilder sb = new StringBuilder();
		appendUnit(sb, minutes / (24 * 60), "d");
		appendUnit(sb, (minutes / 60) % 24, "h");
		appendUnit(sb, minutes % 60, "m");
		return sb.toString();
	}

	/* ---------- Days string ---------- */

	/**
	 * The labels of the selected days in week order, e.g. "Mon, Wed, Fri"; "Once" when none.
	 */
	public static String getDaysString(String days, Context ctx) {
		Set<Integer> selected = getDayNumbers(days, ctx);
		String[] labels = ctx.getResources().getStringArray(R.array.days);
		String[] values = ctx.getResources().getStringArray(R.array.day_values);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length && i < labels.length; i++) {
			if (selected.contains(parseDay(values[i]))) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(labels[i]);
			}
		}
		return sb.length() == 0 ? "Once" : sb.toString();
	}

	/**
	 * The Calendar.DAY_OF_WEEK numbers in a days string. Unknown tokens are ignored.
	 */
	private static Set<Integer> getDayNumbers(String days, Context ctx) {
		Set<Integer> set = new HashSet<Integer>();
		if (days == null || days.trim().length() == 0) {
			return set;
		}
		String separator = ctx.getString(R.string.prefs_alarm_days_separator);
		for (String token : days.split(Pattern.quote(separator))) {
			int day = parseDay(token);
			if (day != -1) {
				set.add(day);
			}
		}
		return set;
	}

	private static int parseDay(String value) {
		try {
			int day = Integer.parseInt(value.trim());
			return (day >= Calendar.SUNDAY && day <= Calendar.SATURDAY) ? day : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/* ---------- Booleans stored as text ---------- */

	public static String bToS(boolean b) {
		return b ? "1" : "0";
	}

	public static boolean sToB(String s) {
		return "1".equals(s);
	}

	/* ---------- Developer report ---------- */

	/**
	 * Posts the log file and details about the app and device to the report server. Blocks, so it
	 * must run off the UI thread. Returns true when the server answers {"success":true}; never
	 * throws. A missing file is sent as an empty log.
	 */
	public static boolean sendDeveloperReportFile(Context ctx, File log, String why, String userMessage) {
		HttpURLConnection conn = null;
		try {
			String version = "";
			try {
				PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				version = pInfo.versionName + "." + pInfo.versionCode;
			} catch (Exception e) {
				Logger.e("Couldn't get the app version for the report", e);
			}
			String appType = ((AlarmApplication) ctx.getApplicationContext()).getAppValues().getAppType();
			String logContents = (log != null && log.exists()) ? readFile(log) : "";

			StringBuilder body = new StringBuilder();
			appendField(body, "app_type", appType);
			appendField(body, "uuid", MySettings.getUUID(ctx));
			appendField(body, "why", why);
			appendField(body, "user_message", userMessage);
			appendField(body, "version", version);
			appendField(body, "library_version", AlarmApplication.LIBRARY_VERSION);
			appendField(body, "model", Build.MODEL);
			appendField(body, "sdk", String.valueOf(Build.VERSION.SDK_INT));
			appendField(body, "log", logContents);
			byte[] bytes = body.toString().getBytes("UTF-8");

			URL url = new URL(System.getProperty("alarm.info.url", "https://alarm-info.example") + "/report");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(REPORT_TIMEOUT);
			conn.setReadTimeout(REPORT_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			JSONObject json = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
			boolean success = json.optBoolean("success", false);
			if (success) {
				Logger.i("Sent the developer report");
			} else {
				Logger.e("The server refused the developer report - " + json.optString("reason"));
			}
			return success;
		} catch (Throwable t) {
			Logger.e("Couldn't send the developer report", t);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void appendField(StringBuilder body, String name, String value) throws Exception {
		if (body.length() > 0) {
			body.append('&');
		}
		body.append(URLEncoder.encode(name, "UTF-8")).append('=')
			.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	private static String readFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		return new String(readAll(in), "UTF-8");
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
