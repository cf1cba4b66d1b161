package com.jalribex.alarmbase.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***
 * Receives alarm alerts, which start the alarm unless it is disabled, stale or
 * outlasted by an alarm already going off, and boot, time, timezone, locale
 * and app update broadcasts, which re-initialise the alarms.
 ***/

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * 60 * 30 = 1800 s (30 minutes). It is multiplied by 1000 at the check, giving 1,800,000 ms.
	 */
	private static final int STALE_WINDOW = 60 * 30; // in seconds
	
	/**
	 * Static so it outlives each receiver instance within the process. It holds the id of the
	 * alert being handled, or NO_ALARM_ALERT.
	 */
	private static long alertId = -1;
	private static final long NO_ALARM_ALERT = -1;

	/**
	 * Fetched on every broadcast; when it is null no action is handled.
	 */
	private MyAlarmManager manager;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i("Received action - " + intent.getAction());

		// Get a reference to the only instance of MyAlarmManager
		this.manager = MyAlarmManager.getInstance();
		if (this.manager == null) {
			Logger.e("Manager came back as null in AlarmReceiver...uh-oh?");
		} else {
			// Be ready for an alarm!
			if (isAlarmAlert(context, intent.getAction())) {
				alarmAlert(context, intent);
			}

			// Reset alarms after a reboot, time/locale change or app update
			try {
				// Errors here are only logged, so a failed re-init does not crash the receiver.
				if (isBootOrTimezoneChanged(intent.getAction())) {
					bootOrTimezoneChanged(context, intent);
				} else if (isAppUpdated(intent.getAction())) {
					appUpdated(context, intent);
				}
			} catch (Exception e) {
				Logger.e("Got an error while trying to act on the " + intent.getAction() + " intent",
						e);
			}
		}
	}
	
	/**
	 * True only for the alarm whose alert was recorded last and has not been reset since.
	 */
	public static boolean hasAlarmAlertBeenReceived(AlarmInfo alarm) {
		return alertId == alarm.id;
	}
	
	static void resetAlarmAlert() {
		alertId = NO_ALARM_ALERT;
	}

	private void alarmAlert(Context context, Intent intent) {
		try {
			long alarmId = intent.getLongExtra("alarm_id", -1);
			if (alarmId == -1) {
				Logger.e("Received a bad alarm id!");
			} else {
				AlarmInfo alarm = manager.getAlarm(alarmId);
				if (alarm == null) {
					Logger.e("Received a bad alarm id (" + alarmId + ")!");
				} else {
					// Remember this alert, unless an alarm is already going off
					if (!AlarmGoneOffService.isAlarmGoingOff()) {
						// Recorded before the enabled, override and stale checks. Each rejection
						// below resets it again.
						alertId = alarm.id;
					} else {
						alertId = NO_ALARM_ALERT;
					}
					
					if (!alarm.enabled) {
						Logger.e("Received an alert for a non-enabled alarm!");
						resetAlarmAlert();
					} else {
						AlarmInfo currentAlarm = AlarmGoneOffService.getGoingOffAlarm();
						
						/*
						 * If an alarm is already going off, the new one only
						 * overrides it if it is set to last longer
						 */
						if (currentAlarm != null) {
							// Compares end times (time + duration). On a tie the new alarm wins.
							// For example, 8:00 + 10 min and 8:05 + 5 min both end at 8:10, so the
							// new one overrides.
							if (currentAlarm.time + currentAlarm.duration > alarm.time + alarm.duration) {
								Logger.i("Current alarm is set to last longer than the new one. Ignoring new alarm");
								resetAlarmAlert();
								return;
							} else {
								Logger.i("New alarm is set to last longer than the current one. Overriding current alarm");
							}
						}

						long now = System.currentTimeMillis();
						// For example, an alarm due at 7:00 received at 7:31 is past the 30 minute
						// window, so it is finished instead of played.
						if (now > alarm.time + (1000 * STALE_WINDOW)) {
							// Ignore stale alarms (alarms that were scheduled to fire a while ago)
							Logger.i("Ignoring stale alarm");
							resetAlarmAlert();
							manager.finishAlarm(alarm);
						} else {
							// A future time is only logged; the alarm still plays.
							if (now < alarm.time) {
								Logger.w("Alarm time is greater than now...this most likely occured because alarm.setAlarmTime was called right before us (because of a TIME_SET intent or something like that).");
							}

							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS aaa", Locale.US);
							Logger.i("Alarm " + alarmId + " set to go off at "
									+ simpleDateFormat.format(new Date(alarm.time)) + "...it is now "
									+ simpleDateFormat.format(new Date(now)));
							
							// Only get a wakelock if we're not on a call
							if (!NetworkUtils.isInCall(context)) {
								// The CPU wakelock is skipped while a call is in progress.
								AlarmWakeLock.acquireCpuWakeLock(context);
							}

							// Close the notification panel
							context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

							// Start the service that plays the alarm
							Intent playAlarm = new Intent(context, AlarmGoneOffService.class);
							playAlarm.putExtra("alarm_id", alarm.id);
							context.startService(playAlarm);

							// Launch the actual alarm screen
							Intent alarmAlert = new Intent(context, AlarmGoneOffActivity.class);
			                alarmAlert.putExtra("alarm_id", alarm.id);
			                // NEW_TASK is required to start an activity from a receiver's
			                // non-Activity context.
			                alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			                context.startActivity(alarmAlert);
						} // End else (for stale check)
					} // End else (for !alarm.enabled check)
				} // End else (for alarm == null check)
			} // End else (for alarmId == -1 check)
		} catch (Exception e) {
			Logger.e("There was an error starting the alarm", e);
			
			// Tell the user and reset the alarm alert
			Toast.makeText(context, "There was an error starting the alarm.", Toast.LENGTH_LONG).show();
			// Reset so that hasAlarmAlertBeenReceived is false after a failed start.
			resetAlarmAlert();
		}
	}

	/***
	 * boot completed or time/locale changed, re-init alarms
	 */
	private void bootOrTimezoneChanged(Context context, Intent intent) {
		Logger.i("Starting initAlarms()");
		// Re-initialising is skipped while an alarm is going off.
		if (!AlarmGoneOffService.isAlarmGoingOff()) {
			manager.initAlarmsAsync(false, null, null);
		}
	}

	/**
	 * The app was updated... re-init alarm.
	 */
	private void appUpdated(Context context, Intent intent) {
		// PACKAGE_REPLACED is sent for any package. Only our own is acted on, matched against the
		// "package:<name>" data string.
		if (context.getPackageName().trim()
				.equals(intent.getDataString().replace("package:", "").trim())) {
			if (!AlarmGoneOffService.isAlarmGoingOff()) {
				Logger.i("Starting initAlarms() after package replace");
				
				manager.initAlarmsAsync(false, null, null);
			}
		}
	}

	// Helper method to determine whether an alarm has been triggered
	private boolean isAlarmAlert(Context context, String action) {
		return MyAlarmManager.getAlarmAlertAction(context).equals(action);
	}

	/***
	 * Whether the action is a boot completed, time set, timezone changed or
	 * locale changed broadcast.
	 */
	private boolean isBootOrTimezoneChanged(String action) {
		return Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)
				|| Intent.ACTION_LOCALE_CHANGED.equals(action);
	}

	private boolean isAppUpdated(String action) {
		return Intent.ACTION_PACKAGE_REPLACED.equals(action);
	}
}
