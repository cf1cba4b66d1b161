/*
 * Service that rings an alarm while it goes off. It waits for the alarm manager, then for each
 * start intent carrying "alarm_id" it plays the ringer, posts a notification whose content
 * refreshes every second and whose icon level refreshes every 250 ms, and schedules a KILLER
 * message that stops it after the alarm's duration. The alarm ends through that timeout, an
 * alarm-killed broadcast or destruction. stop(true) broadcasts the kill so the screen finishes and
 * stops the service, while stop(false) only clears an old alarm before a new one starts. Static
 * mAlarm and isGoingOff let other classes read the current state, and phone call changes restart
 * the ringer and toggle the CPU wake lock.
 */
package com.jalribex.alarmbase.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.notification.MyNotificationManager;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmGoneOffService extends Service implements MyAlarmManager.AlarmManagerReadyListener {
	/**
	 * The Message.what used for the duration timeout.
	 */
	private static final int KILLER = 1000;

	/**
	 * Static so getGoingOffAlarm and isAlarmGoingOff can report the state without a service
	 * reference.
	 */
	private static boolean isGoingOff = false;
	private static AlarmInfo mAlarm = null;

	private NotificationCompat.Builder notificationBuilder;
	private Timer countdownTimer;
	private Timer iconLevelTimer;
	private KillHandler mHandler;
	private AudioManager am;
	private PhoneListener phoneStateListener;
	private Toast alarmGoingOffToast;
	private MyAlarmManager manager;
	/**
	 * A start intent that came before the manager; onAlarmManagerReady starts it.
	 */
	private Intent waitingIntent;

	public static AlarmInfo getGoingOffAlarm() {
		return mAlarm;
	}

	public static boolean isAlarmGoingOff() {
		return isGoingOff;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i();
		// KillHandler holds only a weak reference, so a pending delayed message does not keep a
		// destroyed service alive.
		mHandler = new KillHandler(this);
		// Acquire a wakelock
		if (!NetworkUtils.isInCall(this)) {
			AlarmWakeLock.acquireCpuWakeLock(this);
		}
		phoneStateListener = new PhoneListener();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The manager arrives asynchronously. Until it does, onStartCommand keeps the start intent
		// for onAlarmManagerReady, and returns START_REDELIVER_INTENT in case the process dies.
		MyAlarmManager.getInstanceAsync(this, this);
	}

	@Override
	public void onAlarmManagerReady(MyAlarmManager manager) {
		if (manager == null) {
			stopSelf();
		} else {
			Logger.i();
			this.manager = manager;
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Replays an intent that arrived before the manager did. flags and startId are passed
			// as 0, and the return value is dropped.
			if (waitingIntent != null) {
				onStartCommand(waitingIntent, 0, 0);
				waitingIntent = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i();
		isGoingOff = false;
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// stop(true) sends the kill broadcast for any alarm still set, so the alarm screen
		// finishes too.
		stop(true);
		AlarmWakeLock.releaseCpuLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i();
		// Stays START_NOT_STICKY unless an alarm actually starts, which switches it to
		// START_STICKY.
		int rval = START_NOT_STICKY;
		// A sticky service can be restarted with a null intent; with nothing to ring it stops.
		if (intent == null) {
			stopSelf();
			return rval;
		}

		String action = MyAlarmManager.getAlarmKilledAction(this);
		if (action.equals(intent.getAction())) {
			Logger.e("Why did this ever come here?");
			stopSelf();
		} else {
			long id = intent.getLongExtra("alarm_id", -1L);
			if (id == -1L) {
				// Bad alarm id
				Logger.e("Received a bad alarm id!");
				stopSelf();
				return START_NOT_STICKY;
			} else if (manager == null) {
				Logger.e("The alarm manager is null. Cut out here and hope we somehow get restarted?");
				waitingIntent = intent;
				return START_REDELIVER_INTENT;
			}
			AlarmInfo alarm = manager.getAlarm(id);
			if (alarm == null) {
				Logger.e("Received a bad alarm id (" + id + ")!");
				stopSelf();
			} else {
				// stop(false) ends the old alarm's ringer, timers and receiver and finishes it in
				// the manager, without a kill broadcast or stopSelf.
				if (mAlarm != null) {
					// We're still running an old alarm, stop it
					stop(false);
				}
				mAlarm = alarm;
				Logger.i("Got intent for alarm id " + mAlarm.id);
				// enableKiller and the notification calls read mAlarm, so it must be assigned
				// first.
				enableKiller();
				createNotification();
				cleanUpTimer();
				countdownTimer = new Timer();
				// The start date is now, so the first update runs at once and then every 1000 ms
				// on the Timer's own thread.
				countdownTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateNotification();
					}
				}, new Date(System.currentTimeMillis()), 1000);
				iconLevelTimer = new Timer();
				iconLevelTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						updateNotificationIconLevel();
					}
				}, new Date(System.currentTimeMillis()), 250);
				// Registered once for each started alarm; stop() unregisters it, and its try/catch
				// covers the case where it is not registered.
				registerReceiver(userKillReceiver, new IntentFilter(MyAlarmManager.getAlarmKilledAction(this)));
				playAlarm();
				StatsManager.sendAlarmWentOffStat(this, Utils.getDurationString(alarm.duration));
				rval = START_STICKY;
			}
		}
		return rval;
	}

	private boolean playAlarm() {
		boolean playing;
		if (mAlarm == null) {
			Logger.e("We have a bad alarm!");
			playing = false;
		} else {
			isGoingOff = true;
			AlarmReceiver.resetAlarmAlert();
			showAlarmGoingOffToast();
			Logger.i("Alarm " + mAlarm.id + " gone off for " + Utils.getDurationString(mAlarm.duration));
			playing = AlarmRinger.start(getApplicationContext(), am, mAlarm);
		}
		return playing;
	}

	private void showAlarmGoingOffToast() {
		// Built once per alarm; stop() drops it, so the next alarm gets a toast of its own.
		if (alarmGoingOffToast == null) {
			String description;
			// Example: alarm 12 with a null or blank description gives "Alarm 12 is going off for
			// ...", and description "Nap" gives "Alarm (Nap) is going off for ...".
			if (mAlarm.description == null) {
				description = "" + mAlarm.id;
			} else if ("".equals(mAlarm.description.trim())) {
				description = "" + mAlarm.id;
			} else {
				description = "(" + mAlarm.description + ")";
			}
			String text = "Alarm " + description
                    + " is going off for " + Utils.getDurationString(mAlarm.duration);
			alarmGoingOffToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		}
		alarmGoingOffToast.show();
	}

	/**
	 * Can run more than once for one alarm, for example from a kill broadcast and then from
	 * onDestroy. Clearing mAlarm at the end makes a second call skip the broadcast and
	 * finishAlarm.
	 */
	private void stop(boolean destroyed) {
		Logger.i("We're stopping and we" + (destroyed ? "" : " don't") + " want to finish the activity");
		isGoingOff = false;
		disableKiller();
		stopNotification();
		AlarmRinger.stop(getApplicationContext(), am);
		// Unregistering throws when the receiver is not registered, as on a repeated stop; that
		// case is ignored.
		try {
			unregisterReceiver(userKillReceiver);
		} catch (Exception ignored) {}

		// The receiver is already unregistered above, so this service does not receive its own
		// broadcast. finish_activity is true, so the screen finishes.
		if (destroyed && mAlarm != null) {
			// We're out of here, make sure the alarm is finished
			sendKillBroadcast(mAlarm.id, destroyed);
			stopSelf();
		}

		if (mAlarm != null) {
			// manager is non-null here because mAlarm is only set after manager is ready.
			manager.finishAlarm(mAlarm);
			Logger.i("id = " + mAlarm.id + " and we " + (destroyed ? "should" : "shouldn't") + " finish the activity");
			mAlarm = null;
			alarmGoingOffToast = null;
		}
	}

	private void sendKillBroadcast(long id, boolean finishActivity) {
		Logger.i();
		Intent intent = new Intent(MyAlarmManager.getAlarmKilledAction(getApplicationContext()));
		intent.putExtra("alarm_id", id);
		intent.putExtra("finish_activity", finishActivity);
		getApplicationContext().sendBroadcast(intent);
	}

	private void cleanUpTimer() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer.purge();
			countdownTimer = null;
		}
		if (iconLevelTimer != null) {
			iconLevelTimer.cancel();
			iconLevelTimer.purge();
			iconLevelTimer = null;
		}
	}

	private void createNotification() {
		notificationBuilder = new NotificationCompat.Builder(this);
		MyNotificationManager.AlarmNotifications.createNotification(this, notificationBuilder, mAlarm);
	}

	private void updateNotificationIconLevel() {
		MyNotificationManager.AlarmNotifications.updateNotificationIconLevel(this, notificationBuilder, mAlarm);
	}

	private void updateNotification() {
		MyNotificationManager.AlarmNotifications.updateNotification(this, notificationBuilder, mAlarm);
	}

	private void stopNotification() {
		cleanUpTimer();
		MyNotificationManager.AlarmNotifications.stopNotification(this);
	}

	private void enableKiller() {
		// Delays by mAlarm.duration in milliseconds; for example 60000 stops the alarm after one
		// minute. The id is attached as the message object but handleMessage does not read it.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, mAlarm.id), mAlarm.duration);
	}

	private void disableKiller() {
		mHandler.removeMessages(KILLER);
	}

	/**
	 * Any alarm-killed broadcast stops the current alarm fully, including the one the alarm screen
	 * sends when the user stops it.
	 */
	private BroadcastReceiver userKillReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAlarm != null) {
				Logger.i("User requested to kill current alarm " + mAlarm.id);
			}
			stop(true);
		}
	};

	private static class KillHandler extends Handler {
		private final WeakReference<AlarmGoneOffService> serviceRef;

		public KillHandler(AlarmGoneOffService service) {
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.i();
			switch (msg.what) {
				case KILLER: {
					AlarmGoneOffService service = serviceRef.get();
					// If the service has already been collected, the timeout is ignored.
					if (service != null) {
						service.stop(true);
					}
					break;
				}
			}
		}
	}

	private class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// On every call state change while ringing, the ringer is restarted with a fresh
			// AudioManager. An idle state reacquires the wake lock, and ringing or off-hook
			// releases it.
			if (isGoingOff && mAlarm != null) {
				AudioManager am = (AudioManager) AlarmGoneOffService.this.getSystemService(Context.AUDIO_SERVICE);
				AlarmRinger.start(getApplicationContext(), am, mAlarm);
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					AlarmWakeLock.acquireCpuWakeLock(getApplicationContext());
				} else {
					AlarmWakeLock.releaseCpuLock();
				}
			}
		}
	}
}
