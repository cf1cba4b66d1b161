package com.jalribex.alarmbase.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.*;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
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

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExploreAdsTest {
	@Before
	public void device() {
		TestUtil.device();
	}
	@After
	public void reset() {
		IabHelper.clearTestPurchases();
	}

	static int ads(Activity a, int id) {
		ViewGroup g = (ViewGroup) a.findViewById(id);
		if (g == null) return -1;
		int n = 0;
		for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof AdView) n++;
		return n;
	}

	@Test
	public void screens() throws Exception {
		Activity main = TestUtil.launch().get();
		TestUtil.settle();
		System.out.println("main " + ads(main, R.id.main_ad_layout));
		long id = MyAlarmManager.getInstance().getAlarmsList().get(0).id;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AlarmPreferenceActivity.class).putExtra("alarm_id", id);
		Activity a = Robolectric.buildActivity(AlarmPreferenceActivity.class, i).setup().get();
		TestUtil.settle();
		System.out.println("pref " + ads(a, R.id.preference_ad_layout));
		i = new Intent(RuntimeEnvironment.getApplication(), AlarmGoneOffActivity.class).putExtra("alarm_id", id);
		a = Robolectric.buildActivity(AlarmGoneOffActivity.class, i).setup().get();
		TestUtil.settle();
		System.out.println("goneoff " + ads(a, R.id.alarm_gone_off_ad_layout));
		a = Robolectric.buildActivity(AlarmBackupActivity.class).setup().get();
		TestUtil.settle();
		System.out.println("backup " + ads(a, R.id.backup_manager_ad_layout));
		a = Robolectric.buildActivity(DurationManagerActivity.class).setup().get();
		TestUtil.settle();
		System.out.println("dur " + ads(a, R.id.duration_manager_ad_layout));
		a = Robolectric.buildActivity(PlaylistManagerActivity.class).setup().get();
		TestUtil.settle();
		System.out.println("pl " + ads(a, R.id.playlist_manager_ad_layout));
	}

	@Test
	public void paid() throws Exception {
		IabHelper.addTestPurchase(new Purchase(IabUtils.SKU_5, "x"));
		Activity main = TestUtil.launch().get();
		TestUtil.settle();
		System.out.println("paid main " + ads(main, R.id.main_ad_layout));
	}

	@Test
	public void donate() throws Exception {
		Intent i = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.jalribex.alarmbase.iab.IabActivity");
		Activity a = Robolectric.buildActivity(IabActivity.class, i).setup().get();
		TestUtil.settle();
		a.findViewById(R.id.iab_button2).performClick();
		TestUtil.settle();
		Dialog d = TestUtil.showingDialog();
		System.out.println("donate " + TestUtil.texts(d.getWindow().getDecorView()));
	}
}
