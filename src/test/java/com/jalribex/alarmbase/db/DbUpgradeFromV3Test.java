/*
 * Checks that a database already at version 3 gets only the version 4 step: the playlists table is
 * added while its ringtone default and stored alarm keep their written values.
 */
package com.jalribex.alarmbase.db;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A database at version 3 gets only the version 4 step. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbUpgradeFromV3Test {

	@Before
	public void device() throws Exception {
		TestUtil.device();
		// One alarm row in oldDb's column order: enabled, description, time, duration, days,
		// ringtone, vibrate, ros, volume, sort_order.
		DbUpgradeTest.oldDb(3, new Object[] { 0, "Havdalah", 1400000000000L, 600000, "7", "/sdcard/Music/song.mp3", 1, 1, 90, 0 });
	}

	@Test
	public void upgradesFromVersion3() throws Exception {
		// start(1) waits for that one alarm, and query also asserts the database is now at version
		// 4.
		Activity a = DbUpgradeTest.start(1);
		assertEquals("playlists", DbUpgradeTest.query(a, "SELECT name FROM sqlite_master WHERE name=?", "playlists"));
		// the version 3 step does not run again
		assertEquals("/sdcard/Ringtones/old.ogg", DbUpgradeTest.query(a, "SELECT value FROM alarm_defaults WHERE name=?", "ringtone"));
		AlarmInfo alarm = MyAlarmManager.getInstance().getAlarmsList().get(0);
		assertEquals("Havdalah", alarm.description);
		assertEquals(600000, alarm.duration);
		// The path ringtone and volume 90 come through unchanged.
		assertEquals("/sdcard/Music/song.mp3", alarm.ringtone);
		assertEquals(90, alarm.volume);
	}
}
