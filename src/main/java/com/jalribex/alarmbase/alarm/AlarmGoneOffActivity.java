/*
 * Full-screen alarm screen that shows over the lock screen while an alarm rings. On first resume
 * it asks for the alarm manager asynchronously; once that arrives it loads the alarm named by the
 * "alarm_id" extra, registers a receiver for the alarm-killed action and starts a countdown that
 * redraws every second. Stopping, through the button or the volume, camera or focus keys,
 * broadcasts the killed action with the alarm id and finishes. Kill broadcasts and new intents can
 * finish the screen or switch it to another alarm. killReceiverIsAlive keeps dismiss and onDestroy
 * from unregistering a receiver that is not registered.
 */
package com.jalribex.alarmbase.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.utils.AdShowable;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.utils.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AlarmGoneOffActivity extends BaseActivity implements AdShowable, MyAlarmManager.AlarmManagerReadyListener {
	private AlarmInfo mAlarm;
	private Button stopButton;
	private TextView countdownView;
	private TextView descriptionView;
	private Runnable countdownRunnable;
	private AdView adView;
	private MyAlarmManager manager;
	private boolean killReceiverIsAlive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is added, so this runs ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		// Lets the screen appear over the lock screen and dismiss the keyguard so the stop button
		// can be reached.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Wakes the display and keeps it on while the alarm is showing.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Create the view
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.alarm_gone_off, null);
		setContentView(view);

		countdownView = (TextView) findViewById(R.id.stop_alarm_countdown);
		descriptionView = (TextView) findViewById(R.id.alarm_description);
	}

	@Override
	public void onShouldShowAds(boolean showAds) {
		// Any failure while setting up the ad is swallowed, so the alarm screen still works
		// without it. The banner is made once; later calls, one each resume, keep it.
		try {
			if (showAds && adView == null) {
				adView = new AdView(this);
				adView.setAdUnitId(getAppValues().getAlarmGoneOffAdmobId());
				adView.setAdSize(AdSize.BANNER);
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.alarm_gone_off_ad_layout);
				layout.addView(adView);

				int rc = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (rc == ConnectionResult.SUCCESS) {
					// Request for Ads
					AdRequest adRequest = Utils.generateAdRequest(this);

					// Load ads into Banner Views
					adView.loadAd(adRequest);
				} else {
					GooglePlayServicesUtil.getErrorDialog(rc, this, 0).show();
				}
			}
		} catch (Exception ignored) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with pause in onPause.
		if (adView != null) {
			adView.resume();
		}
		// A null manager means the async request has not answered yet; onAlarmManagerReady will
		// call setupScreen. On later resumes only the countdown is restarted.
		if (manager == null) {
			MyAlarmManager.getInstanceAsync(this, this, true);
		} else {
			setupScreen();
		}
	}

	@Override
	public void onAlarmManagerReady(MyAlarmManager manager) {
		// Without a manager no alarm can be loaded, so the screen closes.
		if (manager == null) {
			Logger.e("We got a null alarm manager...bail!");
			dismiss(true);
			return;
		}
		this.manager = manager;
		// -1 is the default when the extra is missing, so it marks a bad or absent id.
		long id = getIntent().getLongExtra("alarm_id", -1);
		if (id == -1) {
			// Bad alarm id
			dismiss(true);
			return;
		} else {
			// getAlarm can return null here; setupScreen and dismiss both check mAlarm for null.
			mAlarm = manager.getAlarm(id);
		}

		stopButton = (Button) findViewById(R.id.stop_alarm_button);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss(true);
			}
		});

		// Listen for killers
		registerReceiver(mReceiver, new IntentFilter(MyAlarmManager.getAlarmKilledAction(this)));
		killReceiverIsAlive = true;

		// Asks open system dialogs, such as the notification shade, to close so this screen is
		// visible.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		setupScreen();
	}

	private void setupScreen() {
		if (mAlarm != null && mAlarm.description != null && !"".equals(mAlarm.description)) {
			descriptionView.setText(mAlarm.description);
		}
		// Drops the previous loop so repeated resumes or alarm switches do not stack several
		// one-second updaters.
		if (countdownRunnable != null) {
			countdownView.removeCallbacks(countdownRunnable);
		}
		// Reposts itself every 1000 ms on the view's handler, so it keeps running until it is
		// removed.
		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				countdownView.setText(Utils.getAlarmRemainingTimeString(mAlarm));
				countdownView.postDelayed(this, 1000);
			}
		};
		// post, not postDelayed, so the first value appears at once.
		countdownView.post(countdownRunnable);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = MyAlarmManager.getAlarmKilledAction(this);
		// Kill-action intents are ignored here; any other intent is treated as carrying a new
		// alarm id.
		if (!action.equals(intent.getAction())) {
			// This intent could be received from a different alarm, just change which alarm is associated with this
			// alarm activity
			if (manager == null) {
				Logger.w("MyAlarmManager is null coming into newIntent...try to get a new one (non-async)");
				// Synchronous fallback for when a new intent arrives before the async manager
				// request has answered.
				manager = MyAlarmManager.getInstance();
				if (manager == null) {
					Logger.e("MyAlarmManager is still null even after we getInstance...bail on new intent");
					return;
				}
			}
			long id = intent.getLongExtra("alarm_id", -1);
			if (id == -1) {
				// Bad alarm id
				Logger.e("Received a bad alarm id!");
			} else {
				AlarmInfo newAlarm = manager.getAlarm(id);
				if (newAlarm == null) {
					Logger.e("Received a bad alarm id (" + id + ")!");
				} else {
					dismiss(false);
					Logger.i("Alarm " + newAlarm.id);
					// Switches the screen to the new alarm and restarts the countdown for it.
					mAlarm = newAlarm;
					setupScreen();
				}
			}
		}
	}

	private void dismiss(boolean killed) {
		if (killed) {
			if (killReceiverIsAlive) {
				// Unregistering before the broadcast below keeps this activity's own receiver from
				// receiving the kill it sends.
				unregisterReceiver(mReceiver);
			}
			killReceiverIsAlive = false;

			// With no alarm loaded, for example after a bad id, nothing is broadcast but the
			// screen still finishes.
			if (mAlarm != null) {
				Intent i = new Intent(MyAlarmManager.getAlarmKilledAction(this));
				i.putExtra("alarm_id", mAlarm.id);
				sendBroadcast(i);
			}

			finish();
		}
	}

	/**
	 * Receives alarm-killed broadcasts, typically from the service. finish_activity defaults to
	 * true when absent. Example: showing alarm 5, a broadcast for 7 with finish_activity true
	 * finishes the screen; with false the screen switches to alarm 7 and shows its description; a
	 * broadcast for 5 finishes it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = -1;
			if (intent.hasExtra("alarm_id")) {
				id = intent.getLongExtra("alarm_id", -1);
			}
			// -2 is the id sent when the service is destroyed with no alarm.
			if (id == -2L) {
				Logger.e("AlarmGoneOffService killed us from onDestroy and the alarm there was null!");
				dismiss(true);
			}
			if (id == -1) {
				Logger.e("Received ALARM_KILLED broadcast but got a bad alarm id!");
			} else {
				boolean finishActivity = intent.getBooleanExtra("finish_activity", true);
				AlarmInfo alarm = manager.getAlarm(id);
				if (alarm == null) {
					Logger.e("Received ALARM_KILLED broadcast but got a bad alarm id (" + id + ")!");
				} else if (mAlarm != null && mAlarm.id != alarm.id && finishActivity) {
					Logger.w("Received ALARM_KILLED broadcast but the alarm id extra (" + alarm.id + ") " +
							"isn't the same as our id (" + mAlarm.id + ")");
					dismiss(true);
				} else if (!finishActivity) {
					dismiss(false);
					mAlarm = alarm;
					TextView description = (TextView) findViewById(R.id.alarm_description);
					description.setText(mAlarm.description);
				} else {
					dismiss(true);
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered; the failure is logged so
		// destruction continues.
		if (killReceiverIsAlive) {
			try {
				unregisterReceiver(mReceiver);
				killReceiverIsAlive = false;
			} catch (Exception e) {
				Logger.e("Couldn't unregister the alarm killed receiver", e);
			}
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Back is ignored so the alarm can only be stopped by the button or the handled keys.
	 */
	@Override
	public void onBackPressed() {
		// Don't kill this activity.
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean up = false;

		// Only key release stops the alarm, so one press stops it once even though both down and
		// up arrive.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			up = true;
		}

		boolean done = true;
		int code = event.getKeyCode();
		switch (code) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
				// Returning true for both down and up consumes these keys, so they do not, for
				// example, change the volume.
				if (up) {
					dismiss(true);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// Swallow the menu key
				break;
			default:
				done = super.dispatchKeyEvent(event);
				break;
		}
		return done;
	}
}
