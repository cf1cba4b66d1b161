package com.jalribex.alarmbase.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.app.InfoDialog;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.AlarmOpResultAdapter;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.android.app.ChangeLogDialog;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.jalribex.android.rating.RateMeMaybe;
import com.jalribex.android.utils.Logger;

/**
 * Hosts the alarm list and, when the layout also has a preference pane, shows the selected alarm's
 * preferences beside it (two pane mode).
 */
public class AlarmMainActivity extends BaseActivity implements
		MyAlarmManager.AlarmManagerReadyListener, AlarmActionListener,
		AlarmListFragment.AlarmListStateListener, InfoDialog.IsNeededListener {

	// References to MyAlarmManager & any AlarmInfos currently being displayed
	private MyAlarmManager manager; // Manager for our AlarmInfos
	/**
	 * Null whenever nothing is selected. It is cleared by the restore broadcast and by the Empty
	 * and Unselected states.
	 */
	private AlarmInfo selectedAlarm = null;

	// Relevant Fragments & Layout information
	private AlarmListFragment alarmFrag;
	private AlarmPreferenceFragment preferenceFrag;
	/**
	 * Set only in onCreate, when the layout holds a preference fragment. Otherwise preferenceFrag
	 * is null, so every use of it checks isTwoPane or null first.
	 */
	private boolean isTwoPane = false;
	
	// Refreshes the list when alarms have been restored from a backup
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a restore the old selection may no longer exist, so the list is refreshed and
			// the selection and pane are cleared.
			alarmFrag.notifyDataSetChanged();
			selectedAlarm = null;
			if (isTwoPane) {
				preferenceFrag.setState(AlarmPreferenceState.Unselected);
			}
		}
	};
	/**
	 * Registration only happens once the manager is ready. This flag stops onPause from
	 * unregistering a receiver that was never registered, which Android rejects with an exception.
	 */
	private boolean alarmRestoredReceiverRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up views
		setContentView(R.layout.main);

		// Configure the fragment for the alarm list.
		if (alarmFrag == null) {
			// The fragment comes from the inflated layout, so setContentView must run before this.
			alarmFrag = (AlarmListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.alarm_list_frag);
		}
		alarmFrag.setAlarmActionListener(this);
		alarmFrag.setAlarmListStateListener(this);

		// If both our preference layout fragments can be found, enable two pane
		// mode
		preferenceFrag = (AlarmPreferenceFragment) getSupportFragmentManager()
				.findFragmentById(R.id.preference_list_frag);
		if (preferenceFrag != null) {
			isTwoPane = true;
			preferenceFrag.setIsTwoPane(isTwoPane);
			preferenceFrag.setAlarmActionListener(this);
		}
		alarmFrag.setIsTwoPane(isTwoPane);

		// Bring up the first run dialog (if the app was just installed) or the
		// info dialog
		ChangeLogDialog cl = new ChangeLogDialog(this,
				getSupportFragmentManager());
		if (cl.isFirstRun()) {
			// On first run the change log is shown instead of the info dialog. isInfoDialogNeeded
			// is then never called, so no rating prompt follows.
			cl.showFullLogDialog(); // This is the first run of the app (after
									// it was just installed)
		} else {
			// Show the info dialog if it is needed
			InfoDialog.showIfNeeded(this, getSupportFragmentManager(), this);
		}
	}
	
	@Override
	public void onShouldShowAds(boolean shouldShowAds) {
		if (alarmFrag != null) {
			alarmFrag.onShouldShowAds(shouldShowAds);
		}

		if (preferenceFrag != null) {
			preferenceFrag.onShouldShowAds(shouldShowAds);
		}
	}

	@Override
	public void isInfoDialogNeeded(boolean isNeeded) {
		// The rating prompt is only offered when no info dialog is shown, so the two dialogs never
		// stack.
		if (!isNeeded) {
			// If the user hasn't rated the app, ask them to
			RateMeMaybe rmm = new RateMeMaybe(this);
			rmm.setAdditionalListener(new RateMeMaybe.OnRMMUserChoiceListener() {

				@Override
				public void handlePositive() {
					StatsManager.sendRatingDialogPositiveStat(AlarmMainActivity.this);
				}

				@Override
				public void handleNeutral() {
					StatsManager.sendRatingDialogNeutralStat(AlarmMainActivity.this);
				}

				@Override
				public void handleNegative() {
					StatsManager.sendRatingDialogNegativeStat(AlarmMainActivity.this);
				}
				
			});

			rmm.setPromptMinimums(5, 7, 20, 14);
			rmm.setRunWithoutPlayStore(true);
			rmm.setDialogMessage("Our goal is to provide you with the best experience using our app. Let us know how we're doing, and leave a rating in the Play Store.");
			
			// A failure to show the prompt is logged and reported as a stat instead of crashing
			// the activity.
			try {
				rmm.run();
			} catch (Exception e) {
				Logger.e("Probably tried to show RateMeDialog after onSaveInstanceState", e);
				StatsManager.sendRatingDialogErrorStat(this);
			}
		}
	}

	@Override
	public void onResume() {
		// The manager is requested on every resume. onAlarmManagerReady therefore runs again and
		// re-registers the receiver that onPause removed.
		super.onResume();

		// Set up our MyAlarmManager instance
		MyAlarmManager.getInstanceAsync(this, this, true);
	}

	@Override
	public void onAlarmManagerReady(MyAlarmManager manager) {
		// Without a manager nothing here can work, so the activity closes.
		if (manager == null) {
			finish();
		} else {
			this.manager = manager;
			// Set up fragments with our manager
			alarmFrag.onAlarmManagerReady(manager);
			if (isTwoPane) {
				preferenceFrag.onAlarmManagerReady(manager);
			}

			// Set the default alarm, if we should
			if (MySettings.shouldCreateDefaultAlarm(this)) {
				// The default alarm is added asynchronously behind a progress dialog. The list
				// refresh is posted to the UI thread because the callback may arrive on another
				// thread.
				ProgressDialogFragment pd = ProgressDialogFragment.show(
						getSupportFragmentManager(),
						"Creating Default Alarm", "Please wait...");
				manager.addDefaultAlarmAsync(
						new AlarmOpResultAdapter() {
							@Override
							public void alarmAdded(Result<AlarmInfo> result) {
								AlarmMainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										alarmFrag.notifyDataSetChanged();
									}
								});
								
							}
						}, pd);
				Logger.i("Adding default alarm");
			}

			if (isTwoPane) {
				// Restores the list's current selection into the pane. A null result (nothing
				// selected or alarm gone) leaves the pane unchanged.
				selectedAlarm = manager.getAlarm(alarmFrag.getSelectedId());

				// Get the alarm, and update the preference fragment with that
				if (selectedAlarm != null) {
					preferenceFrag.updateContent(selectedAlarm, true);
				}
			}
			
			// Registered here rather than in onResume, so the receiver only runs once the
			// fragments have the manager. It is removed again in onPause, or in onDestroy when the
			// manager arrived after the pause.
			registerReceiver(mReceiver, new IntentFilter(
					MyAlarmManager.getAlarmRestoredFromBackupAction(this)));
			alarmRestoredReceiverRegistered = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (alarmRestoredReceiverRegistered) {
			unregisterReceiver(mReceiver);
			alarmRestoredReceiverRegistered = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (alarmRestoredReceiverRegistered) {
			unregisterReceiver(mReceiver);
			alarmRestoredReceiverRegistered = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Width 0 lets the weights alone split the row. The weight strings must parse as floats,
		// or parseFloat throws.
		if (isTwoPane) {
			// Update the Fragment's layout parameters (so the weights are
			// updated)
			float alarmListWeight = Float.parseFloat(getResources().getString(
					R.string.alarm_pane_weight));
			float preferenceListWeight = Float.parseFloat(getResources()
					.getString(R.string.preferences_pane_weight));

			findViewById(R.id.alarm_list_frag_container)
					.setLayoutParams(
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
									alarmListWeight));
			findViewById(R.id.preference_list_frag_container).setLayoutParams(
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
							preferenceListWeight));
		}
	}

	@Override
	public void onAlarmAdded(AlarmInfo alarm) {
		if (alarm != null) {
			// The new alarm is taken to be last in the list. For example, with 3 alarms it is at
			// position 2.
			startPreferenceActivity(alarm, manager.getAlarmCount() - 1);
		}
	}

	@Override
	public void onAlarmDeleted(boolean result) {
	}

	@Override
	public void onAlarmSelected(AlarmInfo alarm, int alarmPosition) {
		startPreferenceActivity(alarm, alarmPosition);
	}

	@Override
	public void onAlarmEdited(final AlarmInfo alarm) {
		alarmFrag.editAlarm(alarm);
	}

	@Override
	public void onChange(AlarmPreferenceState state) {
		// Selected and MultiSelect keep the current selection; only Empty and Unselected drop it.
		if (state == AlarmPreferenceState.Empty
				|| state == AlarmPreferenceState.Unselected) {
			selectedAlarm = null;
		}

		if (isTwoPane) {
			preferenceFrag.setState(state);
		}
	}

	/**
	 * Shows the preferences of the given alarm: in the preference pane when in
	 * two pane mode, otherwise in AlarmPreferenceActivity.
	 * 
	 * @param alarm the alarm to show
	 * @param alarmPosition the alarm's position in the list
	 */
	public void startPreferenceActivity(final AlarmInfo alarm,
			final int alarmPosition) {
		// Single pane passes only the id; AlarmPreferenceActivity loads the alarm itself. In two
		// pane mode the delete button is rebound on every selection.
		if (!isTwoPane) {
			Intent intent = new Intent(this, AlarmPreferenceActivity.class);
			intent.putExtra("alarm_id", alarm.id);
			startActivity(intent);
		} else {
			selectedAlarm = alarm;
			preferenceFrag.updateContent(alarm, true);
			preferenceFrag
					.setDeleteButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ConfirmationDialogFragment d = ConfirmationDialogFragment
									.newInstance(
											"Confirm Delete",
											"Are you sure you want to delete this alarm?",
											"Delete", "Cancel");
							d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
								@Override
								public void onClick(DialogInterface dialog) {
									// The list may have been reordered since this alarm was
									// selected, so its position is looked up by id now.
									alarmFrag.deleteAlarm(alarmFrag.getPositionForId(alarm.id));
								}
							});
							d.show(getSupportFragmentManager(), "dialog");
						}

					});
		}
	}
}
