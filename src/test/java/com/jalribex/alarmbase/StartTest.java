package com.jalribex.alarmbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.AlarmDefaultsDb;
import com.jalribex.alarmbase.duration.MyDurationManager;
import com.jalribex.alarmbase.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

	@Before
	public void device() throws Exception {
		TestUtil.device();
	}

	@Test
	public void firstStartShowsDefaultAlarmAndChangeLog() throws Exception {
		Activity a = TestUtil.launch().get();
		final ListView list = (ListView) a.findViewById(R.id.alarm_list);
		TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("ShabbosAlarmDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(4, db.getVersion());
		db.close();
		assertEquals(5, MyDurationManager.getInstance(a).getAlarmDurationsList().size());
		assertEquals(30000, AlarmDefaultsDb.getDurationDefault());

		AlarmInfo alarm = MyAlarmManager.getInstance().getAlarmsList().get(0);
		assertFalse(alarm.enabled);
		assertEquals(30000, alarm.duration);
		assertEquals(9, Utils.getAlarmHour(alarm));
		assertEquals(0, Utils.getAlarmMinute(alarm));

		assertNotNull(a.findViewById(R.id.add_alarm));
		assertTrue(Shadows.shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_sort_by_time).isCheckable());
		Dialog d = TestUtil.showingDialog();
		assertTrue(TestUtil.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.change_log_title)));
	}
}
