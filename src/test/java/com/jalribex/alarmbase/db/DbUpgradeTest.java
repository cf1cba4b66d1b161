package com.jalribex.alarmbase.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCompatibilityWalFlags;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.widget.ListView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

/** An install whose database is at version 2 is upgraded on the first start of this version. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DbUpgradeTest {

	/** The app's data folder, where Robolectric puts it, before the Application is created. */
	static File dataDir() {
		return RuntimeEnvironment.getTempDirectory().createIfNotExists("com.galderio.ShabbosAlarm-dataDir").toFile();
	}

	/** Writes the app's default preferences file with these entries. */
	public static void oldPrefs(String entries) throws Exception {
		File f = new File(dataDir(), "shared_prefs/com.galderio.ShabbosAlarm_preferences.xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>" + entries + "</map>\n").getBytes("UTF-8"));
	}

	/** Writes the database of an older install: the tables the upgrade steps read. */
	static void oldDb(int version, Object[]... alarms) throws Exception {
		File f = new File(dataDir(), "databases/ShabbosAlarmDB");
		f.getParentFile().mkdirs();
		// what opening a database reads first, read without the Application
		SQLiteCompatibilityWalFlags.init(null);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("CREATE TABLE alarm_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER NOT NULL, description TEXT, time INTEGER NOT NULL, duration INTEGER NOT NULL, days TEXT, ringtone TEXT, vibrate INTEGER NOT NULL, ros INTEGER NOT NULL, volume INTEGER NOT NULL, sort_order INTEGER NOT NULL DEFAULT -1)");
		db.execSQL("CREATE TABLE alarm_defaults (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, value TEXT NOT NULL)");
		db.execSQL("CREATE TABLE alarm_durations (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration INTEGER NOT NULL UNIQUE, protect INTEGER NOT NULL)");
		for (Object[] a : alarms)
			db.execSQL("INSERT INTO alarm_info (enabled, description, time, duration, days, ringtone, vibrate, ros, volume, sort_order) VALUES (?,?,?,?,?,?,?,?,?,?)", a);
		db.execSQL("INSERT INTO alarm_defaults (name, value) VALUES ('enabled', '0'), ('duration', '30000'), ('ringtone', ?), ('volume', '100')",
				new Object[] { version == 2 ? "content://settings/system/ringtone" : "/sdcard/Ringtones/old.ogg" });
		db.execSQL("INSERT INTO alarm_durations (duration, protect) VALUES (5000, 1), (30000, 1), (60000, 1), (300000, 1), (600000, 1), (90000, 0)");
		db.setVersion(version);
		db.close();
		// this install had already left the old preference scheme
		oldPrefs("<boolean name=\"USING_OLD_SYSTEM\" value=\"false\" /><boolean name=\"CREATE_DEFAULT_ALARM\" value=\"false\" />");
	}

	/** Starts the app and returns the main screen once its list shows n alarms. */
	public static Activity start(int n) throws Exception {
		Activity a = TestUtil.launch().get();
		final ListView list = (ListView) a.findViewById(R.id.alarm_list);
		TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		TestUtil.settle();
		assertEquals(n, list.getAdapter().getCount());
		return a;
	}

	static String query(Activity a, String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("ShabbosAlarmDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, args);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		assertEquals(4, db.getVersion());
		db.close();
		return s;
	}

	@Before
	public void device() throws Exception {
		TestUtil.device();
		Settings.System.putString(null, Settings.System.RINGTONE, "file:///sdcard/Ringtones/bell.ogg");
		oldDb(2,
				new Object[] { 0, "Friday", 1400000000000L, 60000, "6", "file:///sdcard/Music/song.mp3", 1, 0, 150, 0 },
				new Object[] { 0, "Shabbos", 1400003600000L, 300000, "7", "content://media/internal/audio/media/7", 0, 1, 80, 1 });
	}

	@Test
	public void upgradesFromVersion2() throws Exception {
		Activity a = start(2);

		// version 3: the ringtone default is the device's, ringtones are paths, volumes at most 100
		assertEquals("/sdcard/Ringtones/bell.ogg", query(a, "SELECT value FROM alarm_defaults WHERE name=?", "ringtone"));
		AlarmInfo friday = MyAlarmManager.getInstance().getAlarmsList().get(0);
		AlarmInfo shabbos = MyAlarmManager.getInstance().getAlarmsList().get(1);
		assertEquals("/sdcard/Music/song.mp3", friday.ringtone);
		assertEquals(100, friday.volume);
		assertEquals("/sdcard/Ringtones/bell.ogg", shabbos.ringtone);
		assertEquals(80, shabbos.volume);
		// the other settings are kept
		assertEquals("Friday", friday.description);
		assertEquals(60000, friday.duration);
		assertEquals("6", friday.days);
		assertTrue(friday.vibrate);
		assertFalse(friday.ros);
		assertEquals(1400003600000L, shabbos.time);
		assertEquals(300000, shabbos.duration);
		assertTrue(shabbos.ros);
		// version 4: the playlists table
		assertEquals("playlists", query(a, "SELECT name FROM sqlite_master WHERE name=?", "playlists"));
	}
}
