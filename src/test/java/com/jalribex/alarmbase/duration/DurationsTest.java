/*
 * Drives the duration features through Robolectric screens and directly through AlarmDurationsDb.
 * It covers adding custom durations from the main menu, listing and deleting them in
 * DurationManagerActivity, picking them on the alarm preference screen, and the database's range,
 * duplicate and built-in protections. Each test launches the app and then taps views, menu items
 * and dialog buttons, calling TestUtil.settle() after each action so that queued work and dialogs
 * are in place before the next read. Each outcome is checked in up to three places: the latest
 * toast, the database through stored(), and MyDurationManager's in-memory lists.
 */
package com.jalribex.alarmbase.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.AlarmPreferenceActivity;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.AlarmDurationsDb;
import com.jalribex.alarmbase.db.AlarmsDb;
import com.jalribex.alarmbase.db.DbResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tests of this class share one database: each uses its own durations. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DurationsTest {

	@Before
	public void device() throws Exception {
		TestUtil.device();
	}

	/** Fills the showing CustomDurationDialog and presses its add button. */
	private static void enter(String h, String m, String s) {
		// Assumes the custom-duration dialog is already showing. An empty string leaves a field
		// blank, which the app reads as zero: "", "", "1" is accepted as 1s.
		AlertDialog d = (AlertDialog) TestUtil.showingDialog();
		((EditText) d.findViewById(R.id.add_custom_duration_hour_value)).setText(h);
		((EditText) d.findViewById(R.id.add_custom_duration_minute_value)).setText(m);
		((EditText) d.findViewById(R.id.add_custom_duration_second_value)).setText(s);
		// settle lets the add finish, so the toast that addFromMenu reads next is the one this add
		// produced.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
	}

	/**
	 * Opens the dialog through the given menu item, fills it in, and returns the latest toast
	 * text, which is where each add reports its outcome.
	 */
	private static String addFromMenu(Activity a, int item, String h, String m, String s) {
		shadowOf(a).clickMenuItem(item);
		TestUtil.settle();
		enter(h, m, s);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Looks up a duration in the database by milliseconds. The second argument is false here and
	 * true in the checks on built-in durations, matching the flag that list() gives custom
	 * durations.
	 */
	private static boolean stored(long ms) {
		return AlarmDurationsDb.isDurationInDb(ms, false).getResult();
	}

	/** The text of each row of a list, in order, also those scrolled out of view. */
	private static List<String> rows(ListView list) {
		// Builds each row's view straight from the adapter instead of reading the ListView's
		// children, so rows that were never laid out are read too.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(TestUtil.texts(list.getAdapter().getView(i, null, list)).trim());
		return rows;
	}

	@Test
	public void addFromMainMenu() throws Exception {
		Activity a = TestUtil.launch().get();
		int add = R.id.main_menu_add_custom_duration;
		// 1h 30m 15s is 3600000 + 1800000 + 15000 = 5415000 ms, the value then looked up in the
		// database and in the manager's list.
		assertEquals("Successfully added a new duration - 1h 30m 15s", addFromMenu(a, add, "1", "30", "15"));
		assertTrue(stored(5415000));
		assertTrue(MyDurationManager.getInstance(a).getAlarmDurationsList().indexOf(5415000) >= 0);
		assertEquals("Successfully added a new duration - 1s", addFromMenu(a, add, "", "", "1"));

		// An all-empty entry and an explicit 0 0 0 both add up to zero and are turned away with
		// the same toast.
		assertEquals("The duration must be equal to 1 second or greater", addFromMenu(a, add, "", "", ""));
		assertEquals("The duration must be equal to 1 second or greater", addFromMenu(a, add, "0", "0", "0"));
		// 23h 59m 60s adds up to 86400000 ms, exactly one day, which is outside the range, so
		// nothing is stored.
		assertEquals("The duration must equal up to less than one day", addFromMenu(a, add, "23", "59", "60"));
		assertFalse(stored(86400000));
		// the same duration written another way
		assertEquals("There was a problem adding a new duration", addFromMenu(a, add, "", "90", "15"));
	}

	@Test
	public void durationManager() throws Exception {
		Activity main = TestUtil.launch().get();
		// The menu item only records an intent, so the test builds DurationManagerActivity itself
		// from the next started intent.
		shadowOf(main).clickMenuItem(R.id.main_menu_custom_duration_manager);
		Activity a = Robolectric.buildActivity(DurationManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		int add = R.id.duration_manager_menu_add_custom_duration;
		// Adds 2h through 5h. Each toast names the hours alone because minutes and seconds were
		// left empty.
		for (String h : new String[] { "2", "3", "4", "5" })
			assertEquals("Successfully added a new duration - " + h + "h", addFromMenu(a, add, h, "", ""));

		ListView list = (ListView) a.findViewById(R.id.duration_manager_durations_list);
		List<String> rows = rows(list);
		assertTrue(rows.containsAll(Arrays.asList("2h", "3h", "4h", "5h")));
		// The screen lists only the non-protected durations, so its row count matches that list
		// and none of the five built-in values appears.
		assertEquals(MyDurationManager.getInstance(a).getNonProtectedAlarmDurationsList().size(), rows.size());
		for (String builtIn : new String[] { "5s", "30s", "1m", "5m", "10m" })
			assertFalse(rows.contains(builtIn));

		// a row's delete button
		list.getAdapter().getView(rows.indexOf("2h"), null, list).findViewById(R.id.duration_manager_delete).performClick();
		// 2h is 7200000 ms. After settle, the toast, the database and a freshly read row list all
		// show it gone.
		TestUtil.settle();
		assertEquals("Custom duration successfully deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(stored(7200000));
		assertFalse(rows(list).contains("2h"));

		// multi-select: a long press checks the row and marks it
		TestUtil.touch(list.getChildAt(rows(list).indexOf("3h")), 1000);
		assertTrue(TestUtil.marked(list.getChildAt(rows(list).indexOf("3h"))));
		// Only 3h (10800000 ms) was checked, so 4h (14400000 ms) must still be stored.
		deleteSelected(list);
		assertFalse(stored(10800000));
		assertTrue(stored(14400000));

		// multi-select: select all
		list.setItemChecked(rows(list).indexOf("4h"), true);
		// Reads, from the list's mChoiceActionMode field, the action mode that checking an item
		// started.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// select_all widens the choice from 4h alone to every remaining row before the delete.
		mode.getMenu().performIdentifierAction(R.id.select_all, 0);
		deleteSelected(list);
		assertEquals(0, list.getAdapter().getCount());
		// The non-protected list is empty while the full list keeps five entries, so all five that
		// remain are protected ones the delete left alone.
		assertEquals(0, MyDurationManager.getInstance(a).getNonProtectedAlarmDurationsList().size());
		assertEquals(5, MyDurationManager.getInstance(a).getAlarmDurationsList().size());
		// An emptied list shows the empty_results view in its place.
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_results).getVisibility());
	}

	/** The action mode's delete, confirmed. */
	private static void deleteSelected(ListView list) {
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.delete_selected, 0);
		TestUtil.settle();
		// only the question shows until Delete is pressed
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		((AlertDialog) TestUtil.showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle waits for the delete to finish before the caller reads the list and the database.
		TestUtil.settle();
	}

	@Test
	public void pickerOnAlarmScreen() throws Exception {
		Activity main = TestUtil.launch().get();
		final ListView alarms = (ListView) main.findViewById(R.id.alarm_list);
		// Polls because the alarm list gets its adapter and rows only after loading.
		TestUtil.waitFor(() -> alarms.getAdapter() != null && alarms.getChildCount() > 0);
		// Clicking the first alarm records an intent for AlarmPreferenceActivity, which the next
		// line builds from that intent.
		alarms.performItemClick(alarms.getChildAt(0), 0, alarms.getAdapter().getItemId(0));
		ActivityController<AlarmPreferenceActivity> screen = Robolectric.buildActivity(AlarmPreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Activity a = screen.get();
		TestUtil.settle();
		// The in-memory alarm object is held because the screen writes the picked duration onto
		// this same object, as the duration checks below show.
		AlarmInfo alarm = MyAlarmManager.getInstance().getAlarmsList().get(0);
		View durationView = a.findViewById(R.id.preference_duration);

		// the built-in and the custom durations; a picked one is set on the alarm and saved
		List<String> expected = new ArrayList<>(Arrays.asList("Select Custom Duration"));
		// The picker's first row is the custom entry. The manager's durations follow in their list
		// order, shown by durationPretty.
		for (AlarmDurationInfo d : MyDurationManager.getInstance(a).getAlarmDurationsList())
			expected.add(d.durationPretty);
		ListView picker = openPicker(durationView);
		assertEquals(expected, rows(picker));
		// 5m is 5 * 60000 = 300000 ms, the value then checked on the alarm and on the alarm row
		// read back from AlarmsDb.
		int fiveMinutes = rows(picker).indexOf("5m");
		picker.performItemClick(picker.getChildAt(fiveMinutes), fiveMinutes, fiveMinutes);
		TestUtil.settle();
		assertEquals(300000, alarm.duration);
		assertEquals(300000, AlarmsDb.getAlarmById(alarm.id).getResult().duration);
		assertTrue(TestUtil.texts(durationView).contains("5m"));

		// its custom entry: the duration is set, then saved on Yes and offered from then on
		picker = openPicker(durationView);
		// Row 0 is the custom entry, which opens the same dialog that enter() fills in.
		picker.performItemClick(picker.getChildAt(0), 0, 0);
		TestUtil.settle();
		// 45 minutes is 45 * 60000 = 2700000 ms. The alarm takes this value before the save
		// question is answered.
		enter("", "45", "");
		assertEquals(2700000, alarm.duration);
		AlertDialog save = (AlertDialog) TestUtil.showingDialog();
		// A follow-up dialog asks whether to keep the duration. Yes adds it the same way a menu
		// add does, so the picker then lists 45m.
		assertTrue(TestUtil.texts(save.getWindow().getDecorView()).contains("Save Duration?"));
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
		assertEquals("Successfully added a new duration - 45m", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(openPicker(durationView)).contains("45m"));

		// rotated while its custom entry is open: the picker is back with one list, and a tap closes it
		picker = (ListView) TestUtil.showingDialog().findViewById(android.R.id.list);
		picker.performItemClick(picker.getChildAt(0), 0, 0);
		TestUtil.settle();
		// recreate rebuilds the screen the way a rotation does while the custom-duration dialog
		// from row 0 is open.
		screen.recreate();
		TestUtil.settle();
		Dialog shown = TestUtil.showingDialog();
		assertEquals(1, ((ViewGroup) shown.findViewById(R.id.duration_picker_container)).getChildCount());
		picker = (ListView) shown.findViewById(android.R.id.list);
		// Row 1 is the first real duration, and picking it must close the restored dialog.
		picker.performItemClick(picker.getChildAt(1), 1, 1);
		TestUtil.settle();
		assertFalse(shown.isShowing());
	}

	/**
	 * Taps the duration preference and returns the list of the dialog it opens.
	 */
	private static ListView openPicker(View durationView) {
		durationView.performClick();
		TestUtil.settle();
		return (ListView) TestUtil.showingDialog().findViewById(android.R.id.list);
	}

	/**
	 * Builds a list of non-protected durations from millisecond values for the batch database
	 * calls.
	 */
	private static AlarmDurationList list(long... ms) {
		AlarmDurationList list = new AlarmDurationList();
		for (long d : ms)
			list.add(new AlarmDurationInfo(d, false));
		return list;
	}

	@Test
	public void protectAndDuplicates() throws Exception {
		// Only the launch's side effects are needed here. Everything after it calls
		// AlarmDurationsDb directly.
		TestUtil.launch();
		// one row a duration, built-in or custom; the range is 1 s up to less than a day
		assertEquals("This duration already exists.", AlarmDurationsDb.addDuration(5000).getMessage());
		// 20000 ms is new, so the first add succeeds and the second is refused as a duplicate.
		// 5000 ms was refused just before because it is built in.
		assertTrue(AlarmDurationsDb.addDuration(20000).isSuccess());
		assertEquals("This duration already exists.", AlarmDurationsDb.addDuration(20000).getMessage());
		String range = "The duration cannot be less than a second or greater than 24 hours.";
		// 999 ms is under a second and 86400000 ms is exactly a day. Both are refused, so the
		// accepted range ends just below a full day.
		assertEquals(range, AlarmDurationsDb.addDuration(999).getMessage());
		assertEquals(range, AlarmDurationsDb.addDuration(86400000).getMessage());
		// Of 20000 (a duplicate), 2000, 40000 and 999 (too short), only the middle two are stored,
		// and the result is a success marked partial.
		DbResult<Boolean> r = AlarmDurationsDb.addDurations(list(20000, 2000, 40000, 999));
		assertTrue(r.isSuccess() && r.isPartial());
		assertTrue(stored(2000) && stored(40000));
		// A batch whose only entry, 30000 ms, already exists as a built-in fails as a whole.
		assertTrue(AlarmDurationsDb.addDurations(list(30000)).isError());

		// a built-in one is never deleted, however it is flagged
		assertEquals("This duration can not be deleted.", AlarmDurationsDb.deleteDuration(new AlarmDurationInfo(30000, true)).getMessage());
		// Passing false as the flag does not make 30000 deletable, and the database still reports
		// it as protected.
		assertEquals("This duration can not be deleted.", AlarmDurationsDb.deleteDuration(new AlarmDurationInfo(30000, false)).getMessage());
		assertTrue(AlarmDurationsDb.isDurationInDb(30000, true).getResult());
		assertTrue(AlarmDurationsDb.deleteDuration(new AlarmDurationInfo(20000, false)).isSuccess());
		assertFalse(stored(20000));
		AlarmDurationList both = list(60000, 40000);
		// 60000 (built in) is kept and 40000 (custom) is deleted, so the result is partial. The
		// list passed in is changed in place and ends with one entry.
		r = AlarmDurationsDb.deleteDurations(both);
		assertTrue(r.isSuccess() && r.isPartial());
		assertEquals(1, both.size());
		assertFalse(stored(40000));
		assertTrue(AlarmDurationsDb.isDurationInDb(60000, true).getResult());
		// 300000 is the built-in 5m, so a batch holding only that value leaves nothing to delete.
		assertEquals("There were no durations to delete.", AlarmDurationsDb.deleteDurations(list(300000)).getMessage());
	}
}
