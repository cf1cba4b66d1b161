/*
 * Builds the settings screen from the settings preference XML and wires its items to MySettings
 * and MyAlarmManager. Click listeners open an email chooser and start a developer report task
 * behind a progress dialog. Change listeners store the two checkbox settings themselves through
 * MySettings. onCreate then appends a ringtone picker item whose state follows the stored choice,
 * plus read-only rows for the device UUID and the app version.
 */
package com.jalribex.alarmbase.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.WhichRingtonePickerDialog;
import com.jalribex.alarmbase.background.SendDeveloperReportAsyncTask;
import com.jalribex.android.utils.Logger;

import java.io.File;

public class PreHcSettingsActivity extends PreferenceActivity {

	private MyAlarmManager manager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_preferences);
		// Kept so the notification listener can refresh the alarm-set notification; that listener
		// checks it for null.
		manager = MyAlarmManager.getInstance();
		
		findPreference(MySettings.SEND_DEVELOPER_EMAIL_KEY).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Any failure while building or launching the intent is logged and shown
						// in a toast, and the click still counts as handled.
						try {
							Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
									"mailto","developer@mail.example", null));
							String appName = PreHcSettingsActivity.this.getString(
									PreHcSettingsActivity.this.getApplicationInfo().labelRes);
							intent.putExtra(Intent.EXTRA_SUBJECT, "Bug / Feature Request for " + appName);
							startActivity(Intent.createChooser(intent, "Send Developer Email"));
						} catch (Exception e) {
							// if something goes wrong show toast notification
							Logger.e("Something went wrong with sending developer email", e);
							
							Toast.makeText(PreHcSettingsActivity.this,
									"Something went wrong sending the developer an email.", Toast.LENGTH_LONG).show();
						}
						return true;
					}
					
				});
		
		findPreference(MySettings.SEND_DEVELOPER_REPORT_KEY).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The log file in app-private storage is passed to the report task as its
						// parameter.
						File logFile = new File(getFilesDir(), "log");
						
						ProgressDialog dialog  = new ProgressDialog(PreHcSettingsActivity.this);
						dialog.setTitle("Sending Developer Report");
						dialog.setMessage("Please wait...");
						dialog.setIndeterminate(true);
						// The user cannot dismiss the dialog, so it stays up while the report task
						// runs.
						dialog.setCancelable(false);
						
						dialog.show();
						
						(new SendDeveloperReportAsyncTask(PreHcSettingsActivity.this, dialog, "SETTINGS")).execute(logFile);
						return true;
					}
					
				});
		
		findPreference(MySettings.SHOW_INFO_DIALOG_KEY).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						// Returning false below stops the framework from saving the value. This
						// handler checks the box and stores the flag itself, keeping the current
						// info dialog version.
						boolean isChecked = (Boolean)newValue;
						((CheckBoxPreference)preference).setChecked(isChecked);
						MySettings.setShowInfoDialog(PreHcSettingsActivity.this,
								isChecked, MySettings.getInfoDialogVersion(PreHcSettingsActivity.this));
						
						return false;
					}
			
				});
		
		findPreference(MySettings.SHOW_ALARM_SET_NOTIFICATION_KEY).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						
						boolean isChecked = (Boolean)newValue;
						((CheckBoxPreference)preference).setChecked(isChecked);
						
						// Saved before showNotificationIfNeeded runs, so that call sees the new
						// value.
						MySettings.setShouldShowAlarmSetNotification(PreHcSettingsActivity.this,
								isChecked);
						
						// manager is the MyAlarmManager instance fetched in onCreate.
						if (manager != null) manager.showNotificationIfNeeded();
						
						return false;
					}
			
				});
		
		// The stored choice decides whether the item below can clear it or only shows the ask
		// state.
		int whichRingtonePicker = MySettings.getRingtonePickerAlwaysUse(this);
		
		Preference whichRingtonePickerPreference = new Preference(this);
		
		// ASK means no remembered picker. INTERNAL is shown as the app picker and any other
		// value as the system picker.
		if (whichRingtonePicker != WhichRingtonePickerDialog.ASK) {
			whichRingtonePickerPreference.setTitle("Clear Default Ringtone Picker");
			whichRingtonePickerPreference.setSummary("Default ringtone picker is currently " +
					(whichRingtonePicker == WhichRingtonePickerDialog.INTERNAL ? "App (Suggested)" : "System"));
			
			whichRingtonePickerPreference.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
	
						@Override
						public boolean onPreferenceClick(Preference preference) {
							
							// Forgets the remembered choice and turns this item into the disabled
							// "Always Ask" state, matching the ASK branch below.
							MySettings.setRingtonePickerAlwaysUse(PreHcSettingsActivity.this, WhichRingtonePickerDialog.ASK);
							
							preference.setTitle("Always Ask Which Ringtone Picker");
							preference.setSummary("");
							preference.setEnabled(false);
							
							return true;
						}
						
					});
		} else {
			whichRingtonePickerPreference.setTitle("Always Ask Which Ringtone Picker");
			whichRingtonePickerPreference.setSummary("");
			whichRingtonePickerPreference.setEnabled(false);
		}
		
		getPreferenceScreen().addPreference(whichRingtonePickerPreference);
		
		addDummyPreference("Unique ID", MySettings.getUUID(this));
		
		addDummyPreference("Version", getVersionName());
		
	}
	
	/**
	 * Disabled and non-persistent, so the row only shows text and writes nothing to preferences.
	 */
	private Preference addDummyPreference(String title, String summary) {
		Preference dummyPref = new Preference(this);
		dummyPref.setTitle(title);
		dummyPref.setSummary(summary);
		
		dummyPref.setEnabled(false);
		dummyPref.setPersistent(false);
		
		getPreferenceScreen().addPreference(dummyPref);
		
		return dummyPref;
	}
	
	private String getVersionName() {
		// For example, versionName 2.1 with versionCode 14 gives "2.1.14". If the lookup fails,
		// the initial empty string is returned.
		String versionName = "";
		
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {}
		
		return versionName;
	}
}
