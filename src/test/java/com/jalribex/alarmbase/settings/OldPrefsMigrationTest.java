/*
 * Writes preferences the way an older install kept them (two alarms stored under keys with an id
 * suffix, plus a duration list), starts the app, and checks the migration. device() writes the old
 * entries before anything starts, and alarm() builds one alarm's entries. The test then reads the
 * results back through MyAlarmManager and AlarmDurationsDb, and checks that the old keys are gone
 * and the old-system flag is cleared.
 */
package com.jalribex.alarmbase.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.AlarmDurationsDb;
import com.jalribex.alarmbase.db.DbUpgradeTest;
import com.jalribex.alarmbase.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.Calendar;

/** An install from before the database kept its alarms and durations in preferences. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OldPrefsMigrationTest {

	/**
	 * A real file, so the second alarm's file URI points at something that exists; the test
	 * expects that path to be kept as the ringtone.
	 */
	private File rooster;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		rooster = File.createTempFile("rooster", ".ogg");
		// The two alarms differ in every field the test checks, and their durations (300000 and
		// 60000) are what the test uses to tell them apart after migration.
		DbUpgradeTest.oldPrefs(alarm(3, true, 1400000000000L, 300000, "6,7", false, true, "content://media/internal/audio/media/9")
				+ alarm(5, false, 1400007200000L, 60000, "", true, false, "file://" + rooster.getAbsolutePath())
				+ "<string name=\"prefDurationList\">1000;90000;7200000</string>");
	}

	/**
	 * Builds the entries in the SharedPreferences XML format, each key suffixed by the id, with
	 * volume fixed at 70 and the unique id equal to the id. Values go in unescaped, so days and
	 * ringtone must contain no '<' or '&'.
	 */
	private static String alarm(int id, boolean enabled, long time, long duration, String days, boolean vibrate, boolean ros, String ringtone) {
		return "<boolean name=\"prefEnabledDisabled" + id + "\" value=\"" + enabled + "\" />"
				+ "<long name=\"prefAlarmTime" + id + "\" value=\"" + time + "\" />"
				+ "<long name=\"prefDuration" + id + "\" value=\"" + duration + "\" />"
				+ "<string name=\"prefDays" + id + "\">" + days + "</string>"
				+ "<string name=\"prefRingtone" + id + "\">" + ringtone + "</string>"
				+ "<boolean name=\"prefVibrate" + id + "\" value=\"" + vibrate + "\" />"
				+ "<boolean name=\"prefRos" + id + "\" value=\"" + ros + "\" />"
				+ "<int name=\"prefVolume" + id + "\" value=\"70\" />"
				+ "<int name=\"prefUniqueID" + id + "\" value=\"" + id + "\" />";
	}

	@Test
	public void migratesOldPreferencesOnce() throws Exception {
		Activity a = DbUpgradeTest.start(2);

		AlarmInfo first = null, second = null;
		// Alarms are matched by duration rather than id; if neither duration matches, first or
		// second stays null and the assertions below throw.
		for (AlarmInfo alarm : MyAlarmManager.getInstance().getAlarmsList()) {
			if (alarm.duration == 300000) first = alarm;
			if (alarm.duration == 60000) second = alarm;
		}
		assertEquals("6,7", first.days);
		assertFalse(first.vibrate);
		assertTrue(first.ros);
		assertFalse(second.enabled);
		// the time of day is kept
		Calendar old = Calendar.getInstance();
		// Hour and minute are taken from a Calendar in the default time zone, so the check holds
		// in any zone; only the time of day is required to survive.
		old.setTimeInMillis(1400007200000L);
		assertEquals(old.get(Calendar.HOUR_OF_DAY), Utils.getAlarmHour(second));
		assertEquals(old.get(Calendar.MINUTE), Utils.getAlarmMinute(second));
		assertEquals("", second.days);
		assertTrue(second.vibrate);
		// a sound given as a file URI of a file that exists is kept
		assertEquals(rooster.getAbsolutePath(), second.ringtone);
		// The list "1000;90000;7200000" must yield three separate durations, each stored.
		assertTrue(AlarmDurationsDb.isDurationInDb(1000, false).getResult());
		assertTrue(AlarmDurationsDb.isDurationInDb(90000, false).getResult());
		assertTrue(AlarmDurationsDb.isDurationInDb(7200000, false).getResult());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The key is the assertion message, so a failure names the leftover key.
		for (String key : prefs.getAll().keySet())
			assertFalse(key, key.startsWith("pref"));
		// The default is true, so a missing key fails as well as one left true.
		assertFalse(prefs.getBoolean("USING_OLD_SYSTEM", true));
	}
}
