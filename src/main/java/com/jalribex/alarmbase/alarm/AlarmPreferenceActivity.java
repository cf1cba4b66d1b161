/*
 * Shows and edits one alarm's preferences in single-pane mode, for the alarm whose id arrives as
 * the "alarm_id" extra. onCreate reads the id and, if it is missing, sends the user back to
 * AlarmMainActivity. Otherwise it marks the preference fragment as selected. Once the manager is
 * available, requested through getInstanceAsync on the first resume and reused on later ones,
 * setupFragment looks the alarm up and closes the screen if it is gone or going off. Otherwise it
 * fills the fragment and wires its delete button to a confirmation dialog.
 */
package com.jalribex.alarmbase.alarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.jalribex.android.utils.Logger;

public class AlarmPreferenceActivity extends BaseActivity implements
		MyAlarmManager.AlarmManagerReadyListener {

	// References to MyAlarmManager & any AlarmInfos currently being displayed
	private MyAlarmManager manager;
	private AlarmInfo alarm;
	private long alarmId = -1;
	AlarmPreferenceFragment frag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up views
		setContentView(R.layout.preference);

		// Grab the passed alarm Id
		Intent intent = getIntent();
		// Without the extra, alarmId stays at -1 and the fallback below runs.
		if (intent.hasExtra("alarm_id")) {
			alarmId = intent.getLongExtra("alarm_id", -1);
		}
		Logger.i("Alarm id == " + Long.toString(intent.getLongExtra("alarm_id", -1)));

		// Restart the app if the alarm id doesn't exist
		if (alarmId == -1) {
			Logger.e("Error - id " + alarmId + " does not exist! Going back to MainActivity...");

			Toast.makeText(this, R.string.no_alarm_error, Toast.LENGTH_SHORT).show();

			// The fallback leaves frag null, so later callbacks must check it.
			startActivity(new Intent(this, AlarmMainActivity.class));
			finish();
		} else {
			frag = (AlarmPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.preference_list_frag);
			frag.setState(AlarmPreferenceState.Selected);
			frag.setIsTwoPane(false);
		}
	}
	
	@Override
	public void onShouldShowAds(boolean shouldShowAds) {
		// frag is null after the missing-id path in onCreate.
		if (frag != null) {
			frag.onShouldShowAds(shouldShowAds);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set up our MyAlarmManager instance
		if (manager == null) {
			MyAlarmManager.getInstanceAsync(this, this, true);
		} else {
			setupFragment();
		}
	}

	@Override
	public void onAlarmManagerReady(MyAlarmManager manager) {
		// A null manager means nothing can be shown, so the screen closes.
		if (manager == null) {
			finish();
		} else {
			this.manager = manager;
			setupFragment();
		}
	}

	private void setupFragment() {
		alarm = manager.getAlarm(alarmId);
		if (alarm == null) {
			finish();
		} else if (Utils.isAlarmGoingOff(alarm)) {
			Utils.showCantEditAlarmWhileGoingOffToast(getApplicationContext());
			finish();
		} else {
			frag.onAlarmManagerReady(manager);
			frag.updateContent(alarm, true);
			frag.setDeleteButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance("Confirm Delete",
							"Are you sure you want to delete this alarm?", "Delete", "Cancel");
					d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
						@Override
						public void onClick(DialogInterface dialog) {
							// The delete goes straight through the manager, then finish returns to
							// the previous screen.
							manager.deleteAlarm(alarm);
							finish();
						}
					});
					d.show(getSupportFragmentManager(), "dialog");
				}
			});
		}
	}
}
