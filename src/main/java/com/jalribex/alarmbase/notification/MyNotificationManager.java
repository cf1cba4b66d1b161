package com.jalribex.alarmbase.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.AlarmGoneOffActivity;
import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.alarm.AlarmMainActivity;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.backup.AlarmBackupService;
import com.jalribex.alarmbase.settings.AbsAppValues;
import com.jalribex.alarmbase.utils.Utils;

/**
 * This class holds all of the notification classes.
 * 
 */
public class MyNotificationManager {

	/**
	 * A class to handle the "alarm set" notification (the one that is present
	 * whenever an alarm is set).
	 */
	public static class AlarmSetNotification {

		/**
		 * Every alarm-set notification shares this one id, so posting again replaces the previous
		 * one and dismissNotification needs no alarm. Backup notifications use 1 and 2, and
		 * gone-off ones use the alarm id cast to int, so those ids must stay different from this
		 * value.
		 */
		private static int NOTIFICATION_ID = Integer.MAX_VALUE;

		/**
		 * Create the notification (or update if it already exists).
		 * 
		 * @param context
		 *            - The context of the application.
		 * @param alarm
		 *            - The set alarm to be shown.
		 */
		public static void createNotification(Context context, AlarmInfo alarm) {
			AbsAppValues appValues = ((AlarmApplication) context
					.getApplicationContext()).getAppValues();

			Intent resultIntent = new Intent(context, AlarmMainActivity.class);
			resultIntent.putExtra("alarm_id", alarm.id);
			// Building the stack from the manifest parent of AlarmMainActivity makes Back go
			// through its parents instead of leaving the app.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(AlarmMainActivity.class);

			stackBuilder.addNextIntent(resultIntent);
			// Every call shares request code 0. FLAG_CANCEL_CURRENT drops the earlier
			// PendingIntent, so the newest alarm_id extra is the one delivered.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// setOngoing keeps the user from swiping the notification
			// away while the alarm is set.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(appValues.getAppIconRes())
					.setContentTitle(context.getString(appValues.getAppNameRes()))
					.setContentText(
							"Alarm set for "
									+ Utils.getDateTimeFromMillis(alarm.time,
											context))
					.setContentIntent(resultPendingIntent).setPriority(NotificationCompat.PRIORITY_LOW)
					.setOngoing(true);

			Notification n = mBuilder.build();
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, n);
		}

		/**
		 * Dismiss the notification.
		 * 
		 * @param context
		 *            - The context of the application.
		 */
		public static void dismissNotification(Context context) {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
		}

	}

	/**
	 * A class to handle the "alarm gone off" notification (the one that is
	 * present whenever an alarm actually times off).
	 */
	public static class AlarmNotifications {
		/**
		 * All gone-off notifications share this level. Each create resets it to 0, and it toggles
		 * between 0 and 1 to switch the level of the small icon drawable.
		 */
		private static int iconLevel = 0;

		/**
		 * Create the notification.
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param notificationBuilder
		 *            - The notification builder.
		 * @param alarm
		 *            - The alarm that has gone off.
		 */
		public static void createNotification(
				AlarmGoneOffService caller,
				NotificationCompat.Builder notificationBuilder, AlarmInfo alarm) {
			iconLevel = 0;
			notificationBuilder.setSmallIcon(
					R.drawable.alarm_gone_off_notification, iconLevel);
			// description must be non-null. A blank or whitespace-only description falls back to
			// the fixed title.
			if ("".equals(alarm.description.trim())) {
				notificationBuilder.setContentTitle("Alarm Gone Off");
			} else {
				notificationBuilder.setContentTitle(alarm.description.trim());
			}
			notificationBuilder.setContentText(Utils
					.getAlarmRemainingTimeString(alarm));
			// The bar stays indeterminate until updateNotification supplies real progress.
			notificationBuilder.setProgress(0, 0, true);

			Intent contentIntent = new Intent(caller,
					AlarmGoneOffActivity.class);
			contentIntent.putExtra("alarm_id", alarm.id);
			// The alarm id is the request code, so each alarm keeps its own PendingIntent.
			// FLAG_CANCEL_CURRENT replaces an older one for the same alarm with the current
			// extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(caller,
					(int) alarm.id, contentIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);

			notificationBuilder.setOngoing(true);

			notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			// The later notify calls post under the same (int) alarm.id, so they replace this
			// foreground notification instead of adding another.
			caller.startForeground((int) alarm.id, notificationBuilder.build());
		}

		/**
		 * Update the notification's icon;
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param notificationBuilder
		 *            - The notification builder.
		 * @param alarm
		 *            - The alarm that has gone off.
		 */
		public static void updateNotificationIconLevel(
				AlarmGoneOffService caller,
				NotificationCompat.Builder notificationBuilder, AlarmInfo alarm) {
			// Successive calls give 0, 1, 0, 1 and so on.
			iconLevel = (iconLevel + 1) % 2;
			notificationBuilder.setSmallIcon(
					R.drawable.alarm_gone_off_notification, iconLevel);
			NotificationManager nm = (NotificationManager) caller
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify((int) alarm.id, notificationBuilder.build());

		}

		/**
		 * Update the notification's progress.
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param notificationBuilder
		 *            - The notification builder.
		 * @param alarm
		 *            - The alarm that has gone off.
		 */
		public static void updateNotification(AlarmGoneOffService caller,
				NotificationCompat.Builder notificationBuilder, AlarmInfo alarm) {
			notificationBuilder.setContentText(Utils
					.getAlarmRemainingTimeString(alarm));
			// A duration of 60000 with 15000 left gives 45000, and 45000
			// / 60000 * 100 rounds to 75.
			long elapsedTime = alarm.duration
					- Utils.getAlarmRemainingTime(alarm);
			int progress = Math.round(((float) elapsedTime / alarm.duration) * 100);
			notificationBuilder.setProgress(100, progress, false);

			NotificationManager nm = (NotificationManager) caller
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify((int) alarm.id, notificationBuilder.build());

		}

		/**
		 * Stop the notification (i.e hide the notification).
		 * 
		 * @param caller
		 *            - The service calling this method.
		 */
		public static void stopNotification(AlarmGoneOffService caller) {
			// Passing true also removes the notification posted under the alarm id.
			caller.stopForeground(true);
		}

	}

	/**
	 * A class to handle the "backup" notification (the one that is present
	 * whenever the user backs up or restores their alarms).
	 */
	public static class BackupNotifications {
		/**
		 * The progress notification belongs to the service through startForeground. The result
		 * uses a separate id so it outlives stopForeground.
		 */
		private final static int FOREGROUND_NOTIFICATION_ID = 1;
		private final static int NOTIFICATION_ID = 2;

		/**
		 * Create the notification.
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param notificationBuilder
		 *            - The notification builder.
		 * @param backup
		 *            - True if backing up, false is restoring.
		 */
		public static void createNotification(AlarmBackupService caller,
				NotificationCompat.Builder notificationBuilder, boolean backup) {
			if (backup) {
				notificationBuilder
						.setSmallIcon(R.drawable.ic_backup_upload);
				notificationBuilder
						.setContentTitle("Backing Up Alarms");
			} else {
				notificationBuilder
						.setSmallIcon(R.drawable.ic_backup_download);
				notificationBuilder
						.setContentTitle("Restoring Backed Up Alarms");
			}
			notificationBuilder.setContentText("Contacting server...");
			// The bar is indeterminate while the server is being contacted; updateNotification
			// switches it to a determinate one.
			notificationBuilder.setProgress(0, 0, true);

			Intent contentIntent = new Intent(caller, AlarmMainActivity.class);
			// Request code 1 keeps this PendingIntent apart from the result notification's, which
			// uses 2.
			PendingIntent pendingIntent = PendingIntent.getActivity(caller,
					FOREGROUND_NOTIFICATION_ID, contentIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);

			notificationBuilder.setOngoing(true);

			caller.startForeground(FOREGROUND_NOTIFICATION_ID,
					notificationBuilder.build());
		}

		/**
		 * Update the notification's progress.
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param notificationBuilder
		 *            - The notification builder.
		 * @param backup
		 *            - True if backing up, false is restoring.
		 * @param currentProgress
		 *            - The progress of the backup/restore.
		 * @param max
		 *            - The maximum progress of the backup/restore.
		 */
		public static void updateNotification(AlarmBackupService caller,
				NotificationCompat.Builder notificationBuilder, boolean backup,
				int currentProgress, int max) {
			if (backup) {
				notificationBuilder.setContentTitle("Backing Up Alarms");
			} else {
				notificationBuilder
						.setContentTitle("Restoring Backed Up Alarms");
			}
			// The value is truncated, not rounded: 3 of 8 gives 37.5, shown as "37 %".
			int p = (int) ((float) currentProgress / max * 100);
			notificationBuilder.setContentText(String.valueOf(p) + " %");
			notificationBuilder.setProgress(max, currentProgress, false);

			NotificationManager nm = (NotificationManager) caller
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(FOREGROUND_NOTIFICATION_ID,
					notificationBuilder.build());
		}

		/**
		 * Stop the notification (i.e hide the notification) and post the result
		 * success.
		 * 
		 * @param caller
		 *            - The service calling this method.
		 * @param backup
		 *            - True if backing up, false is restoring.
		 * @param success
		 *            - True if backup/restore was successful.
		 */
		public static void stopNotification(AlarmBackupService caller,
				boolean backup, boolean success) {
			// The progress notification is removed first. The result is then posted as an ordinary
			// notification that stays after the service stops.
			caller.stopForeground(true);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					caller);
			int iconId = R.drawable.ic_backup_error;
			CharSequence tickerText = "";
			CharSequence contentTitle = "";
			if (success) {
				iconId = R.drawable.ic_backup_success;
				contentTitle = "Success!";
				if (backup) {
					tickerText = "Your alarms have been successfully backed up!";
				} else {
					tickerText = "Your alarms have been successfully restored!";
				}
			} else {
				contentTitle = "Error!";
				if (backup) {
					tickerText = "There was an error backing up your alarms. Please try again later.";
				} else {
					tickerText = "There was an error restoring your alarms. Please try again later.";
				}
			}

			Intent notificationIntent = new Intent(caller,
					AlarmMainActivity.class);
			// An existing AlarmMainActivity at the top of the task is reused instead of stacking
			// another copy.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Not 0: the alarm-set notification's PendingIntent for the same activity uses 0, and
			// FLAG_CANCEL_CURRENT would cancel it.
			PendingIntent contentIntent = PendingIntent.getActivity(caller, NOTIFICATION_ID,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			mBuilder.setSmallIcon(iconId);
			mBuilder.setContentText(tickerText);
			mBuilder.setTicker(tickerText);
			mBuilder.setContentTitle(contentTitle);
			mBuilder.setContentIntent(contentIntent);
			// The result notification disappears once tapped.
			mBuilder.setAutoCancel(true);

			Notification n = mBuilder.build();
			NotificationManager nm = (NotificationManager) caller
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, n);

		}

	}

}
