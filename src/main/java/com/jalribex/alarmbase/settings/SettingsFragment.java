/*
 * Builds the settings screen from an XML preference resource, then wires individual rows by key.
 * Two rows start developer contact flows, two checkboxes save their state through MySettings, and
 * further rows are added in code for the ringtone picker default, the unique ID and the version.
 * The report flow runs in a chain: a text dialog passes its trimmed message to a listener, which
 * opens a progress dialog and starts an async task given the app's "log" file. The alarm manager
 * singleton is fetched once in onCreate and reused by the notification checkbox.
 */
package com.jalribex.alarmbase.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.WhichRingtonePickerDialog;
import com.jalribex.alarmbase.background.SendDeveloperReportAsyncTask;
import com.jalribex.android.utils.Logger;

import java.io.File;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Callback from the report dialog to its owner; the message arrives already trimmed and may be
	 * empty.
	 */
	interface OnUserMessageReadyListener {
		public void onUserMessageReady(String userMessage);
	}

	/**
	 * Prompt for an optional message. The listener is a plain field set after construction, so a
	 * recreated instance has none and its OK button only dismisses.
	 */
	public static class DeveloperReportUserMessageDialog extends DialogFragment {

		EditText editText;

		OnUserMessageReadyListener listener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Back presses and outside taps cannot close it, so only the two buttons end the
			// dialog.
			setCancelable(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Set the title
			builder.setTitle("Send Developer Report");

			// Set the message text
			builder.setMessage("Please enter a user message to attach to the developer report (can be left blank).");

			editText = new EditText(getActivity());

			// Free text with the first letter of each sentence capitalized.
			editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

			builder.setView(editText);

			// Set the positive button
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						// Trimming turns an all-blank entry into an empty string, which is passed
						// on like any other message.
						listener.onUserMessageReady(editText.getText().toString().trim());
					}
					dialog.dismiss();
				}

			});

			// Set the negative button
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});

			// Get the AlertDialog from create()
			return builder.create();
		}

		public void setOnUserMessageReadyListener(OnUserMessageReadyListener listener) {
			this.listener = listener;
		}

	}

	private MyAlarmManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_preferences);

		// Kept for the notification checkbox below, which checks it for null before use.
		manager = MyAlarmManager.getInstance();

		// Send Developer Email
		findPreference("SEND_DEVELOPER_EMAIL").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				try {
					// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; any failure
					// while building or launching it is logged and shown as a toast instead of
					// crashing.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@alarmapp.example", null));
					// labelRes is the resource id of the app label, resolved here to its text for
					// the subject line.
					String appName = getString(getActivity().getApplicationInfo().labelRes);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug / Feature Request for " + appName);
					startActivity(Intent.createChooser(emailIntent, "Send Developer Email"));
				} catch (Exception e) {
					Logger.e("Something went wrong with sending developer email", e);
					Toast.makeText(getActivity(), "Something went wrong sending the developer an email.", Toast.LENGTH_LONG).show();
				}
				// Returning true marks the click as handled, including after a failure.
				return true;
			}

		});

		// Send Developer Report
		findPreference("SEND_DEVELOPER_REPORT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				DeveloperReportUserMessageDialog reportDialog = new DeveloperReportUserMessageDialog();

				// The listener runs only when the user presses OK; Cancel starts nothing.
				reportDialog.setOnUserMessageReadyListener(new OnUserMessageReadyListener() {
					public void onUserMessageReady(String userMessage) {
						// Same private file the crash handler appends to.
						File log = new File(getActivity().getFilesDir(), "log");

						ProgressDialog progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("Sending Developer Report");
						progressDialog.setMessage("Please wait...");
						progressDialog.setIndeterminate(true);
						// The user cannot dismiss the progress dialog; it is passed to the task
						// along with the message.
						progressDialog.setCancelable(false);
						progressDialog.show();

						new SendDeveloperReportAsyncTask(getActivity(), progressDialog, "SETTINGS", userMessage).execute(log);
					}
				});

				reportDialog.show(getActivity().getFragmentManager(), "dialog");

				return true;
			}

		});

		// Show Info Dialog
		findPreference("SHOW_INFO_DIALOG").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false below skips the framework's own save, so the checkbox is ticked
				// by hand and the value is stored through MySettings, keeping the current info
				// dialog version.
				boolean isChecked = (Boolean) newValue;
				((CheckBoxPreference) preference).setChecked(isChecked);
				MySettings.setShowInfoDialog(getActivity(), isChecked, MySettings.getInfoDialogVersion(getActivity()));
				return false;
			}
		});

		// Show Alarm Set Notification
		findPreference("SHOW_ALARM_SET_NOTIFICATION").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same pattern as the info dialog checkbox: manual tick, own storage, false
				// returned.
				boolean isChecked = (Boolean) newValue;
				((CheckBoxPreference) preference).setChecked(isChecked);
				MySettings.setShouldShowAlarmSetNotification(getActivity(), isChecked);
				if (manager != null) {
					// Lets the manager react to the new setting at once; skipped when no instance
					// was returned.
					manager.showNotificationIfNeeded();
				}
				return false;
			}
		});

		// Always use alarm ringtone picker?
		int whichRingtonePicker = MySettings.getRingtonePickerAlwaysUse(getActivity());
		// Built in code rather than in the XML so that its title, summary and enabled state follow
		// the stored choice; for example, INTERNAL gives the summary "Default ringtone picker is
		// currently App (Suggested)".
		Preference whichRingtonePickerPreference = new Preference(getActivity());
		// ASK means no default picker, INTERNAL means the app picker, and any other value means the system
		// picker.
		if (whichRingtonePicker != WhichRingtonePickerDialog.ASK) {
			whichRingtonePickerPreference.setTitle("Clear Default Ringtone Picker");
			whichRingtonePickerPreference.setSummary("Default ringtone picker is currently " + (whichRingtonePicker == WhichRingtonePickerDialog.INTERNAL ? "App (Suggested)" : "System"));
			whichRingtonePickerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				// After clearing, the row is shown in the same disabled state as the ASK branch, so
				// it cannot be cleared twice.
				public boolean onPreferenceClick(Preference preference) {
					MySettings.setRingtonePickerAlwaysUse(getActivity(), WhichRingtonePickerDialog.ASK);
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
		// Appended after the XML rows and before the two read-only rows added below.
		getPreferenceScreen().addPreference(whichRingtonePickerPreference);

		// Unique ID
		addDummyPreference("Unique ID", MySettings.getUUID(getActivity()));

		// Version
		addDummyPreference("Version", getVersionName());

	}

	/**
	 * Adds a disabled, non-persisted row that only displays a value, so it never writes to shared
	 * preferences.
	 */
	private Preference addDummyPreference(String title, String summary) {
		Preference p = new Preference(getActivity());
		p.setTitle(title);
		p.setSummary(summary);
		p.setEnabled(false);
		p.setPersistent(false);
		getPreferenceScreen().addPreference(p);
		return p;
	}

	/**
	 * Joins name and code with a dot: versionName "2.1" and versionCode 14 give "2.1.14". Any
	 * lookup failure is swallowed and yields the empty string.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pInfo.versionName + "." + pInfo.versionCode;
		} catch (Exception e) {
		}
		return versionName;
	}

}
