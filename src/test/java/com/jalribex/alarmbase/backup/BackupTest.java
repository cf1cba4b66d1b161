/*
 * Drives backup and restore end to end under Robolectric, from the backup screen through the
 * account chooser to AlarmBackupService and the stub server. Setup launches the main screen, waits
 * until its list shows one alarm and registers one account, and the stub bound through
 * "alarm.backup.url" is stopped after each test. Each step leaves something queued for the next,
 * so helpers run in order: openBackup or retry, then chooseAccount, then runService, then result.
 * The alarm manager, account manager and server are shared by all steps of a test.
 */
package com.jalribex.alarmbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.ListView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.android.accounts.GoogleAccountInfoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Backup and restore from the backup screen through AlarmBackupService to the stub server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackupTest {

	/**
	 * Text of the result notification after a successful backup, checked by three tests.
	 */
	private static final String BACKED_UP = "Your alarms have been successfully backed up!";
	private StubServer server;
	/**
	 * chooseAccount checks that the chooser allows this account's type and answers with its name.
	 */
	private Account account = new Account("user@example.com", "com.google");
	private AccountManager accounts;
	private Activity main;
	private MyAlarmManager alarms;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		server = TestUtil.startStub("alarm.backup.url");
		main = TestUtil.launch().get();
		// The freshly launched app lists exactly one alarm; restoreWithoutBackupKeepsAlarms relies
		// on this count.
		TestUtil.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 1);
		alarms = MyAlarmManager.getInstance();
		accounts = AccountManager.get(main);
		// Added after launch, so it is present before any button is pressed.
		shadowOf(accounts).addAccount(account);
	}

	@After
	public void stop() {
		// Same key as startStub in setup.
		TestUtil.stopStub(server, "alarm.backup.url");
	}

	@Test
	public void backupThenRestore() throws Exception {
		// a quote, a backslash and a slash travel as they are
		String second = "Second: call \"Bubbe\" \\ kettle/tea";
		alarms.addAlarm(new JSONObject().put("description", second).put("enabled", true));
		// A cached token for the "ah" type, so choosing the account is followed by a service start
		// that runService can pick up.
		accounts.setAuthToken(account, "ah", "token");
		AlarmBackupActivity b = openBackup(R.id.backup_manager_backup_button);
		chooseAccount(b);
		// The screen closes once the account is chosen, before the service has run.
		assertTrue(b.isFinishing());
		runService();
		assertEquals(BACKED_UP, result());

		// Added after the backup, so the restore must drop it: count 2 and the missing "Third"
		// below show that.
		alarms.addAlarm(new JSONObject().put("description", "Third"));
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Nothing is scheduled before the restore, so the non-null check after it shows the
		// restore scheduled the enabled alarm.
		assertNull(shadowOf(am).getNextScheduledAlarm());
		chooseAccount(openBackup(R.id.backup_manager_restore_button));
		runService();
		assertEquals("Your alarms have been successfully restored!", result());
		// Two alarms: the one from setup at index 0 and the backed-up one at index 1.
		assertEquals(2, alarms.getAlarmCount());
		assertEquals(second, alarms.getAlarmsList().get(1).description);
		// the list is redrawn from the broadcast, and the restored enabled alarm is set again
		TestUtil.waitFor(() -> TestUtil.texts(list()).contains(second) && !TestUtil.texts(list()).contains("Third"));
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void nothingSentWithoutAlarmsOrNetwork() throws Exception {
		alarms.clearAlarms();
		AlarmBackupActivity b = openBackup(R.id.backup_manager_backup_button);
		assertEquals("You do not have any alarms to back up. Please add some alarms before trying to back them up.", ShadowToast.getTextOfLatestToast());
		// Only the toast results: no progress dialog is left showing.
		assertFalse(TestUtil.showingDialog() instanceof ProgressDialog);

		alarms.addDefaultAlarm();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both buttons stop at a toast after their question is confirmed.
		shadowOf(cm).setActiveNetworkInfo(null);
		confirm(b, R.id.backup_manager_backup_button);
		assertEquals("You must have an active internet connection to back up your alarms.", ShadowToast.getTextOfLatestToast());
		confirm(b, R.id.backup_manager_restore_button);
		assertEquals("You must have an active internet connection to restore your alarms.", ShadowToast.getTextOfLatestToast());
		assertFalse(TestUtil.showingDialog() instanceof ProgressDialog);
		// Neither the account chooser nor the service was started.
		assertNull(shadowOf(b).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void restoreWithoutBackupKeepsAlarms() throws Exception {
		accounts.setAuthToken(account, "ah", "token");
		chooseAccount(openBackup(R.id.backup_manager_restore_button));
		runService();
		// A missing backup gives both a toast and the error notification, and the alarm from setup
		// stays.
		assertEquals("You have no backup set. Please create one before trying to restore.", ShadowToast.getTextOfLatestToast());
		assertEquals("There was an error restoring your alarms. Please try again later.", result());
		assertEquals(1, alarms.getAlarmCount());
	}

	@Test
	public void rejectedTokenIsRenewedOnce() throws Exception {
		accounts.setAuthToken(account, "ah", "old");
		server.rejectToken("old");
		chooseAccount(openBackup(R.id.backup_manager_backup_button));
		runService();
		assertNull(accounts.peekAuthToken(account, "ah"));
		accounts.setAuthToken(account, "ah", "new");
		// retry opens the screen the service started and confirms the expired-token question,
		// which leads to another chooser.
		chooseAccount(retry());
		runService();
		assertEquals(BACKED_UP, result());

		// a second rejection fails
		server.rejectToken("new");
		chooseAccount(openBackup(R.id.backup_manager_backup_button));
		runService();
		accounts.setAuthToken(account, "ah", "newer");
		server.rejectToken("newer");
		chooseAccount(retry());
		runService();
		assertEquals("There was an error backing up your alarms. Please try again later.", result());
		// The next activity started on the application does not ask for another token, so no third
		// attempt follows.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().hasExtra(AlarmBackupActivity.GET_NEW_AUTH_TOKEN_EXTRA));
	}

	@Test
	public void legacyPathGetsTokenFromAccountInfo() throws Exception {
		accounts.setAuthToken(account, "ah", "token");
		// Passing 0 opens the screen without pressing anything, so SDK_INT can be lowered around
		// the click alone.
		AlarmBackupActivity b = openBackup(0);
		// a device before 4.0
		int sdk = Build.VERSION.SDK_INT;
		// GINGERBREAD_MR1 takes the path for devices before 4.0; the finally block restores the
		// real value even if confirm fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			confirm(b, R.id.backup_manager_backup_button);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		ShadowActivity.IntentForResult picked = shadowOf(b).getNextStartedActivityForResult();
		// Request code 0 here, where the system chooser in chooseAccount uses 1.
		assertEquals(0, picked.requestCode);
		assertEquals(GoogleAccountInfoActivity.class.getName(), picked.intent.getComponent().getClassName());
		assertEquals(account, picked.intent.getParcelableExtra("account"));
		Activity info = Robolectric.buildActivity(GoogleAccountInfoActivity.class, picked.intent).setup().get();
		TestUtil.waitFor(() -> info.isFinishing());
		// Feeds the info screen's result back to the backup screen, as the system would.
		shadowOf(b).receiveResult(picked.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// The token cached in setup reaches the service intent as AUTH_TOKEN_EXTRA.
		assertEquals("token", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra(AlarmBackupActivity.AUTH_TOKEN_EXTRA));
		runService();
		assertEquals(BACKED_UP, result());
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.alarm_list);
	}

	/** Opens the backup screen from the main menu and confirms the given button, if any. */
	private AlarmBackupActivity openBackup(int button) {
		shadowOf(main).clickMenuItem(R.id.main_menu_backup_manager);
		Intent i = shadowOf(main).getNextStartedActivity();
		AlarmBackupActivity b = Robolectric.buildActivity(AlarmBackupActivity.class, i).setup().get();
		// 0 means no button, leaving the confirmation to the caller.
		if (button != 0)
			confirm(b, button);
		return b;
	}

	private void confirm(Activity a, int button) {
		a.findViewById(button).performClick();
		// Settles first so the question dialog is showing before it is inspected.
		TestUtil.settle();
		// only the question shows until it is answered
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		((AlertDialog) TestUtil.showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settles again so whatever the answer starts is queued before the caller looks.
		TestUtil.settle();
	}

	/** The system account chooser answers with the account's name. */
	private void chooseAccount(Activity a) {
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		// Request code 1 marks the system account chooser.
		assertEquals(1, chooser.requestCode);
		assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
		TestUtil.settle();
	}

	/** The backup screen the service reopened; its dialog offers to retry. */
	private AlarmBackupActivity retry() {
		// The service, not the screen, started this activity, so it is taken from the application.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AlarmBackupActivity r = Robolectric.buildActivity(AlarmBackupActivity.class, i).setup().get();
		TestUtil.settle();
		AlertDialog d = (AlertDialog) TestUtil.showingDialog();
		assertTrue(TestUtil.texts(d.getWindow().getDecorView()).contains("The authentication token is expired."));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
		return r;
	}

	/** Runs the service the screen started, as the system does, until it stops itself. */
	private void runService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i = shadowOf(app).getNextStartedService();
		assertNotNull(i);
		// startCommand delivers the intent with start id 1; the test then waits until the service
		// stops itself, settles so its notifications and broadcasts are handled, and destroys it.
		IntentServiceController<AlarmBackupService> c = Robolectric.buildIntentService(AlarmBackupService.class, i).create().startCommand(0, 1);
		TestUtil.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		TestUtil.settle();
		c.destroy();
	}

	/** The text of the service's result notification. */
	private String result() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts its result under notification id 2.
		Notification n = shadowOf(nm).getNotification(2);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
