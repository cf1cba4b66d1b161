/*
 * Drives the main activity through repeated launches to check which start-up dialog appears: the
 * change log on first install and after a version-code bump, the info dialog served by a stub
 * server, and the rating prompt whose counters live in the "rate_me_maybe" preferences. Helpers
 * write those counters directly to simulate earlier launches and elapsed days, and find dialogs by
 * their visible text. The stub is started before and stopped after each test under the
 * "alarm.info.url" key.
 */
package com.jalribex.alarmbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.jalribex.alarmbase.alarm.AlarmMainActivity;
import com.jalribex.alarmbase.settings.MySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * What the main screen shows on start: the change log, the info dialog from the info server, the
 * rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartDialogsTest {

	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * RateMeMaybe builds its title from "Rate " plus the application label, so this text depends
	 * on the test app's label.
	 */
	private static final String RATE_TITLE = "Rate Shabbos Alarm";
	private static final String INFO = "Welcome to the new version.";

	private StubServer stub;
	private Context c;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		stub = TestUtil.startStub("alarm.info.url");
		c = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStub() {
		TestUtil.stopStub(stub, "alarm.info.url");
	}

	@Test
	public void changeLogOnceAfterInstallAndAfterUpdate() throws Exception {
		String changeLog = c.getString(R.string.change_log);
		TestUtil.launch();
		waitForDialog(changeLog).dismiss();

		MySettings.setShowInfoDialog(c, true, 0);
		TestUtil.launch();
		waitForDialog(INFO);
		TestUtil.showingDialog().dismiss();

		// Raising versionCode to 2 makes the next launch an update, which must bring the change
		// log back.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionCode = 2;
		TestUtil.launch();
		waitForDialog(changeLog);
	}

	@Test
	public void infoDialogShowsNewContentWithDontShowAgain() throws Exception {
		afterFirstRun();
		MySettings.setShowInfoDialog(c, true, 0);
		TestUtil.launch();
		AlertDialog d = waitForDialog(INFO);
		((CheckBox) d.findViewById(R.id.dont_show_info_dialog)).performClick();
		// With don't-show-again ticked before OK, the test expects the stored info version to
		// become 1 and the setting to turn off.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
		assertNull(TestUtil.showingDialog());
		assertEquals(1, MySettings.getInfoDialogVersion(c));
		assertFalse(MySettings.shouldShowInfoDialog(c));
		// A count of 0 shows that neither the change-log launch nor the info-dialog launch ran the
		// rating check.
		assertEquals(0, rating().getInt("launch_count", 0));
	}

	@Test
	public void infoDialogWhenAskedElseRatingAndNothingOffline() throws Exception {
		afterFirstRun();
		// same version, but the setting asks for it; Back stops the 45 s "read" timer
		MySettings.setShowInfoDialog(c, true, 1);
		FragmentActivity a = (FragmentActivity) TestUtil.launch().get();
		AlertDialog d = waitForDialog(INFO);
		// The info fragment is looked up by its "dialog" tag so its private timer can be read
		// after cancelling.
		Fragment info = a.getSupportFragmentManager().findFragmentByTag("dialog");
		d.cancel();
		TestUtil.settle();
		Field timer = info.getClass().getDeclaredField("infoReadingTimer");
		timer.setAccessible(true);
		// Null means cancelling the dialog cleared the reading timer.
		assertNull(timer.get(info));

		// nothing new: the rating prompt counts this launch
		MySettings.setShowInfoDialog(c, false, 1);
		TestUtil.launch();
		// Expects exactly 1: this launch counted, while the earlier change-log and info launches
		// did not.
		TestUtil.waitFor(() -> rating().getInt("launch_count", 0) == 1);
		assertNull(TestUtil.showingDialog());

		// no network: neither
		MySettings.setShowInfoDialog(c, true, 0);
		// With no active network, neither dialog shows, the stored info version stays 0 and the
		// count stays at 1, so offline launches are not counted.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestUtil.launch();
		TestUtil.settle();
		assertNull(TestUtil.showingDialog());
		assertEquals(0, MySettings.getInfoDialogVersion(c));
		assertEquals(1, rating().getInt("launch_count", 0));
	}

	@Test
	public void ratingPromptRateOpensTheStorePage() throws Exception {
		afterFirstRun();
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(market, store);
		MySettings.setShowInfoDialog(c, false, 1);
		// Four earlier launches plus this one make 5 over 8 days, which meets the initial minimums
		// as shown in ratingMinimumsNotNowAndNever.
		past(4, 8);
		Activity a = TestUtil.launch().get();
		waitForDialog(RATE_TITLE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
		assertEquals(market.getData(), shadowOf(a).getNextStartedActivity().getData());
		assertTrue(rating().getBoolean("dont_show_again", false));
	}

	@Test
	public void ratingMinimumsNotNowAndNever() throws Exception {
		afterFirstRun();
		// offline, so only the calls below count launches
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlarmMainActivity a = (AlarmMainActivity) TestUtil.launch().get();
		// past sets the count and run adds one, so (4, 6) is 5 launches over 6 days and fails on
		// days, (3, 8) is 4 launches and fails on launches, and (4, 8) meets both.
		assertFalse(prompts(a, 4, 6));
		assertFalse(prompts(a, 3, 8));
		assertTrue(prompts(a, 4, 8));
		((AlertDialog) TestUtil.showingDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestUtil.settle();
		// "Not now" zeroed the count, restarted the clock and marked the prompt as shown, so the
		// next-prompt minimums now apply.
		assertEquals(0, rating().getInt("launch_count", -1));

		// Against those minimums: 19 launches over 15 days fails on launches, 20 over 13 fails on
		// days, and 20 over 15 shows the prompt.
		assertFalse(prompts(a, 18, 15));
		assertFalse(prompts(a, 19, 13));
		assertTrue(prompts(a, 19, 15));
		((AlertDialog) TestUtil.showingDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestUtil.settle();
		// After "Never" the dont_show_again flag ends run before anything is counted, so even 101
		// launches over 100 days show nothing.
		assertFalse(prompts(a, 100, 100));
	}

	/** Launches once so that the change log is behind us. */
	private void afterFirstRun() throws Exception {
		TestUtil.launch();
		waitForDialog(c.getString(R.string.change_log)).dismiss();
		// Waiting for the dismissal keeps a later waitForDialog from matching the change log still
		// on screen.
		TestUtil.waitFor(() -> TestUtil.showingDialog() == null);
	}

	private SharedPreferences rating() {
		return c.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
	}

	/** Earlier launches counted and days since counting began. */
	private void past(int launches, int days) {
		// start_time is set whole days back, matching RateMeMaybe's test of now - startTime
		// against minDays days.
		rating().edit().putInt("launch_count", launches).putLong("start_time", System.currentTimeMillis() - days * DAY).commit();
	}

	/** One more launch with no info dialog needed; true when the rating prompt shows. */
	private boolean prompts(AlarmMainActivity a, int launches, int days) {
		past(launches, days);
		a.isInfoDialogNeeded(false);
		TestUtil.settle();
		Dialog d = TestUtil.showingDialog();
		// Matching the title tells the rating prompt apart from any other dialog that could be
		// showing.
		return d != null && TestUtil.texts(d.getWindow().getDecorView()).contains(RATE_TITLE);
	}

	private static AlertDialog waitForDialog(String text) {
		// Polls until the top dialog contains the text; the cast then assumes it is an
		// AlertDialog.
		TestUtil.waitFor(() -> TestUtil.showingDialog() != null
				&& TestUtil.texts(TestUtil.showingDialog().getWindow().getDecorView()).contains(text));
		return (AlertDialog) TestUtil.showingDialog();
	}
}
