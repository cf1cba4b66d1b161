/*
 * Drives the settings screens through their list rows, as a user would, and checks the preferences
 * they change, the email intent and the developer report sent to a stub server. Before and after
 * each test the stub is started and stopped under the same setting key, and reports are read back
 * as maps from stub.reports(). click finds a preference's row in the list adapter, clicks it and
 * lets the looper settle. find searches a view tree for the first view of a class and is used to
 * reach the report dialog's text field.
 */
package com.jalribex.alarmbase.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.android.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

	private StubServer stub;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		// The key names the setting that points the app at the stub; stopStub must be given the
		// same key.
		stub = TestUtil.startStub("alarm.info.url");
	}

	@After
	public void stopStub() {
		TestUtil.stopStub(stub, "alarm.info.url");
	}

	@Test
	public void settingsScreenFromMainMenu() throws Exception {
		// a device that gives no android id
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, null);
		Context c = RuntimeEnvironment.getApplication();
		// With the picker preference at 0, its summary reads "App (Suggested)"; the click below
		// sets it to -1, which retitles the row and disables it.
		MySettings.setRingtonePickerAlwaysUse(c, 0);
		Activity main = TestUtil.launch().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_app_settings);
		// The settings activity is built from the intent the menu click started, so the test fails
		// if the menu item starts nothing.
		Activity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		PreferenceScreen screen = f.getPreferenceScreen();

		// Saved so the test can show that toggling the info dialog leaves the stored dialog
		// version unchanged.
		int version = MySettings.getInfoDialogVersion(c);
		CheckBoxPreference info = (CheckBoxPreference) f.findPreference("SHOW_INFO_DIALOG");
		// Only the flip is checked, so the test passes from either starting state.
		boolean was = info.isChecked();
		click(list, info);
		assertEquals(!was, info.isChecked());
		assertEquals(!was, MySettings.shouldShowInfoDialog(c));
		assertEquals(version, MySettings.getInfoDialogVersion(c));
		CheckBoxPreference notification = (CheckBoxPreference) f.findPreference("SHOW_ALARM_SET_NOTIFICATION");
		click(list, notification);
		// Compared with the box's state after the click, whatever it started as.
		assertEquals(notification.isChecked(), MySettings.getShouldShowAlarmSetNotification(c));

		click(list, f.findPreference("SEND_DEVELOPER_EMAIL"));
		// The email intent comes wrapped in a chooser; the SENDTO intent with a mailto URI is its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("Bug / Feature Request for Shabbos Alarm", email.getStringExtra(Intent.EXTRA_SUBJECT));

		// Rows 4, 5 and 6 are found by position, so reordering the preference screen breaks these
		// checks.
		Preference picker = screen.getPreference(4);
		assertEquals("Default ringtone picker is currently App (Suggested)", picker.getSummary());
		click(list, picker);
		assertEquals(-1, MySettings.getRingtonePickerAlwaysUse(c));
		assertEquals("Always Ask Which Ringtone Picker", picker.getTitle());
		assertFalse(picker.isEnabled());

		assertEquals("Unique ID", screen.getPreference(5).getTitle());
		assertEquals(MySettings.getUUID(c), screen.getPreference(5).getSummary());
		// 36 is the length of a UUID string (32 hex digits and 4 hyphens); it must hold even with
		// no android id set above.
		assertEquals(36, screen.getPreference(5).getSummary().length());
		assertEquals("Version", screen.getPreference(6).getTitle());
		assertEquals("1.0.1", screen.getPreference(6).getSummary());
	}

	@Test
	public void developerReportSendsTheLogWithTheMessage() throws Exception {
		Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Logged before the report so that the log sent with it must contain this entry as a JSON
		// line.
		Logger.e("Entry before the report");
		AlertDialog d = askForReport(s);
		find(d.getWindow().getDecorView(), EditText.class).setText("  The alarm was late  ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the report has arrived and the progress dialog has closed.
		TestUtil.waitFor(() -> stub.reports().size() == 1 && TestUtil.showingDialog() == null);

		Map<String, String> report = stub.reports().get(0);
		assertEquals("SETTINGS", report.get("why"));
		// The surrounding spaces typed above are trimmed.
		assertEquals("The alarm was late", report.get("user_message"));
		assertEquals(MySettings.getUUID(s), report.get("uuid"));
		assertEquals("sa", report.get("app_type"));
		assertEquals("1.0.1", report.get("version"));
		assertTrue(report.get("log").contains("\"MESSAGE\":\"Entry before the report\""));
	}

	@Test
	public void developerReportCancelBlankAndServerDown() throws Exception {
		Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Cancel must send nothing and leave no dialog showing.
		askForReport(s).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestUtil.settle();
		assertNull(TestUtil.showingDialog());
		assertEquals(0, stub.reports().size());

		AlertDialog d = askForReport(s);
		// A message of blanks counts as none and is replaced by the placeholder in angle brackets.
		find(d.getWindow().getDecorView(), EditText.class).setText("   ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> stub.reports().size() == 1 && TestUtil.showingDialog() == null);
		assertEquals("<No User Message>", stub.reports().get(0).get("user_message"));

		// no server: the progress dialog still closes
		stub.stop();
		// With the server stopped, the report cannot arrive, so the count stays at 1 while the
		// dialog must still close.
		askForReport(s).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> TestUtil.showingDialog() == null);
		assertEquals(1, stub.reports().size());
	}

	@Test
	public void preHcSettingsScreenStartsAndSendsReport() throws Exception {
		// The pre-Honeycomb screen is started with an explicit intent naming its class.
		Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), PreHcSettingsActivity.class.getName());
		PreferenceActivity p = Robolectric.buildActivity(PreHcSettingsActivity.class, i).setup().get();
		PreferenceScreen screen = p.getPreferenceScreen();
		// It shows the same seven rows as the fragment screen, in the same order.
		assertEquals(7, screen.getPreferenceCount());
		assertEquals("Unique ID", screen.getPreference(5).getTitle());
		assertEquals("1.0.1", screen.getPreference(6).getSummary());

		// No text is entered on this screen, so the report carries the placeholder message.
		click(p.getListView(), p.findPreference("SEND_DEVELOPER_REPORT"));
		TestUtil.waitFor(() -> stub.reports().size() == 1 && TestUtil.showingDialog() == null);
		assertEquals("<No User Message>", stub.reports().get(0).get("user_message"));
	}

	/** Taps the report row; returns the message dialog. */
	private AlertDialog askForReport(Activity s) {
		// The settings fragment sits in the activity's content container, and its rows are in the
		// standard list view.
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		click((ListView) f.getView().findViewById(android.R.id.list), f.findPreference("SEND_DEVELOPER_REPORT"));
		return (AlertDialog) TestUtil.showingDialog();
	}

	/**
	 * Rows are matched by identity with the adapter's items. A preference that is not in the list
	 * is silently not clicked, and only later assertions catch that. Settling afterwards runs the
	 * work the click posted.
	 */
	private static void click(ListView list, Preference p) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(null, i, i);
		TestUtil.settle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
