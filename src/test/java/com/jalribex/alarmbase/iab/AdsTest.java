/*
 * Checks where ad banners appear and when a donation turns them off. Screens are built with
 * Robolectric, with or without an alarm id extra, and banners() counts the AdView children of each
 * screen's ad container after settling. IabHelper's test hooks set which purchases are owned, or
 * which purchase the next buy returns. AlarmApplication.shouldShowAds() holds the process-wide
 * decision, where FALSE means hidden and null means undecided. resetBilling clears the purchases
 * and the decision after every test, so one test's purchase cannot hide another test's ads.
 */
package com.jalribex.alarmbase.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.AlarmGoneOffActivity;
import com.jalribex.alarmbase.alarm.AlarmMainActivity;
import com.jalribex.alarmbase.alarm.AlarmPreferenceActivity;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.backup.AlarmBackupActivity;
import com.jalribex.alarmbase.duration.DurationManagerActivity;
import com.jalribex.alarmbase.playlists.PlaylistManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;

/**
 * Ads on the BaseActivity screens and the donation screen, with the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsTest {

	/**
	 * The application object, kept so that tests and the reset can read and clear its ad decision.
	 */
	private AlarmApplication app;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		app = (AlarmApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void resetBilling() {
		IabHelper.clearTestPurchases();
		app.setShouldShowAds(null);
	}

	@Test
	public void unpaidEveryScreenGetsABanner() throws Exception {
		Activity main = TestUtil.launch().get();
		TestUtil.settle();
		assertEquals(1, banners(main, R.id.main_ad_layout));
		// An alarm is added so that the alarm screens have one to open, and its id goes into the
		// intent extra.
		long id = MyAlarmManager.getInstance().addDefaultAlarm().getResult().id;
		assertEquals(1, banners(start(AlarmPreferenceActivity.class, id), R.id.preference_ad_layout));
		assertEquals(1, banners(start(AlarmGoneOffActivity.class, id), R.id.alarm_gone_off_ad_layout));
		// -1 tells start() to leave the alarm id out of the intent.
		assertEquals(1, banners(start(AlarmBackupActivity.class, -1), R.id.backup_manager_ad_layout));
		assertEquals(1, banners(start(DurationManagerActivity.class, -1), R.id.duration_manager_ad_layout));
		assertEquals(1, banners(start(PlaylistManagerActivity.class, -1), R.id.playlist_manager_ad_layout));

		// left and come back to: one banner still, and fragments may change again
		assertEquals(1, banners(back(AlarmMainActivity.class), R.id.main_ad_layout));
		assertEquals(1, banners(back(PlaylistManagerActivity.class), R.id.playlist_manager_ad_layout));
		assertEquals(1, banners(back(DurationManagerActivity.class), R.id.duration_manager_ad_layout));
		Activity backup = back(AlarmBackupActivity.class);
		assertEquals(1, banners(backup, R.id.backup_manager_ad_layout));
		// After its state was saved and restored, the backup screen must still accept fragment
		// transactions.
		assertTrue(((BaseActivity) backup).canEnqueueFragmentTransaction());
	}

	/** A screen that was left, its state saved, and come back to. */
	private static Activity back(Class<? extends Activity> cls) {
		// Runs the full cycle of leaving and returning, including saving state into a fresh
		// Bundle, on a newly built activity.
		return Robolectric.buildActivity(cls).setup().pause().stop().saveInstanceState(new Bundle()).restart().start().resume().get();
	}

	@Test
	public void adHidingPurchaseHidesBannersForTheProcess() throws Exception {
		// the $1 donation hides no ads
		IabHelper.addTestPurchase(new Purchase(IabUtils.SKU_1, ""));
		assertEquals(1, banners(TestUtil.launch().get(), R.id.main_ad_layout));

		app.setShouldShowAds(null); // a new process
		// With SKU_5 owned, the next launch shows no banner and the decision is stored as FALSE.
		IabHelper.addTestPurchase(new Purchase(IabUtils.SKU_5, ""));
		assertEquals(0, banners(TestUtil.launch().get(), R.id.main_ad_layout));
		assertEquals(Boolean.FALSE, app.shouldShowAds());
		// Clearing the purchases afterwards changes nothing, because later screens use the stored
		// FALSE without checking purchases again.
		IabHelper.clearTestPurchases();
		assertEquals(0, banners(start(DurationManagerActivity.class, -1), R.id.duration_manager_ad_layout));
	}

	@Test
	public void everyAmountIsRefusedByTheStandIn() throws Exception {
		// Each buy button is tried on a fresh donation screen, since dismissing the error finishes
		// that screen.
		for (int button : new int[] { R.id.iab_button1, R.id.iab_button2, R.id.iab_button5, R.id.iab_button10, R.id.iab_button18 }) {
			Activity a = donationScreen();
			a.findViewById(button).performClick();
			AlertDialog d = message();
			// The whole dialog text is compared: the title, the message and the OK label, each
			// followed by a newline.
			assertEquals("Donation\nError purchasing: IabResult: Purchases are not available.\nOK\n", TestUtil.texts(d.getWindow().getDecorView()));
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestUtil.settle();
			assertTrue(a.isFinishing());
		}
		// A refused purchase leaves the ad decision unset.
		assertNull(app.shouldShowAds());
	}

	@Test
	public void verifiedPurchaseThanksAndTurnsAdsOff() throws Exception {
		// a payload from another click is not trusted
		IabHelper.setNextPurchase(new Purchase(IabUtils.SKU_10, IabUtils.VERIFY_10));
		donationScreen().findViewById(R.id.iab_button10).performClick();
		assertTrue(TestUtil.texts(message().getWindow().getDecorView()).contains("Couldn't verify purchase"));
		assertNull(app.shouldShowAds());

		final Activity a = donationScreen();
		// the store hands back the payload the screen sent with this purchase
		IabHelper.setNextPurchase(new Purchase(IabUtils.SKU_10, null) {
			// The payload is computed on each call, so the nonce is read from screen a at the
			// moment the payload is checked, not when the purchase is set up.
			public String getDeveloperPayload() {
				return IabUtils.VERIFY_10 + nonce(a);
			}
		});
		a.findViewById(R.id.iab_button10).performClick();
		assertTrue(TestUtil.texts(message().getWindow().getDecorView()).contains("Thank you for your donation of $10! Ads are now turned off."));
		// A verified purchase stores FALSE, and a new launch then shows no banner.
		assertEquals(Boolean.FALSE, app.shouldShowAds());
		assertEquals(0, banners(TestUtil.launch().get(), R.id.main_ad_layout));
	}

	@Test
	public void backButtonClosesTheDonationScreen() throws Exception {
		Activity a = donationScreen();
		a.findViewById(R.id.iab_button_back).performClick();
		TestUtil.settle();
		assertTrue(a.isFinishing());
	}

	/** IabActivity as its manifest entry starts it. */
	private static Activity donationScreen() {
		Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.jalribex.alarmbase.iab.IabActivity");
		Activity a = Robolectric.buildActivity(IabActivity.class, i).setup().get();
		TestUtil.settle();
		return a;
	}

	private static AlertDialog message() {
		// Polls because the result dialog may appear only after later work runs, not during the
		// click.
		TestUtil.waitFor(() -> TestUtil.showingDialog() instanceof AlertDialog);
		return (AlertDialog) TestUtil.showingDialog();
	}

	private static String nonce(Activity a) {
		try {
			// Reads the private secureNonce field by reflection, because the purchase must echo
			// back the exact value this screen generated.
			Field f = IabActivity.class.getDeclaredField("secureNonce");
			f.setAccessible(true);
			return (String) f.get(a);
		} catch (Exception e) {
			// Any reflection failure fails the test.
			throw new RuntimeException(e);
		}
	}

	private static <T extends Activity> Activity start(Class<T> cls, long alarmId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (alarmId != -1)
			i.putExtra("alarm_id", alarmId);
		// settle lets the screen finish its startup work, ad loading included, before the caller
		// counts banners.
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		TestUtil.settle();
		return a;
	}

	private static int banners(Activity a, int container) {
		TestUtil.settle();
		ViewGroup g = (ViewGroup) a.findViewById(container);
		int n = 0;
		// Only AdView children are counted, so other views in the container are ignored and a
		// duplicated banner would give 2.
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof AdView)
				n++;
		return n;
	}
}
