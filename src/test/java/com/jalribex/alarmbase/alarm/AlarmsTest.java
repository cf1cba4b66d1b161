/*
 * Robolectric tests that drive the alarm list screen and the per-alarm settings screen, then check
 * the results in four places: the MyAlarmManager singleton's in-memory list, the rows returned by
 * AlarmsDb, the shadow AlarmManager's scheduled alarms, and the summaries and toasts on screen.
 * Each test begins with start(count), which waits until the list adapter shows that many alarms
 * and dismisses any dialog that opened at launch. Dialogs are handled through
 * TestUtil.showingDialog, and TestUtil.settle is called between steps. restart rebuilds the app
 * state with TestUtil.fresh and the Application's onCreate. The nested Media provider supplies the
 * sound rows that the ringtone pickers read.
 */
package com.jalribex.alarmbase.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.AlarmDefaultsDb;
import com.jalribex.alarmbase.db.AlarmsDb;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistManager;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.settings.SettingsActivity;
import com.jalribex.alarmbase.utils.Utils;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlarmsTest {

	@Before
	public void device() throws Exception {
		TestUtil.device();
	}

	@Test
	public void addOpensTheNewAlarmsScreen() throws Exception {
		Activity a = start(1).get();
		// The default is set only after launch, so the only alarm it can apply to is the one added
		// by the click below.
		AlarmDefaultsDb.setDescriptionDefault("Wake");
		a.findViewById(R.id.add_alarm).performClick();
		// Adding is awaited through the adapter count rather than checked at once, because the new
		// row only appears after the list reloads.
		TestUtil.waitFor(() -> adapter(a).getCount() == 2);
		AlarmInfo added = alarm(1);
		assertEquals("Wake", added.description);
		assertEquals(AlarmDefaultsDb.getDurationDefault(), added.duration);
		assertFalse(added.enabled);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AlarmPreferenceActivity.class.getName(), next.getComponent().getClassName());
		// The new screen finds its alarm through the "alarm_id" long extra; -1 is returned only if
		// that extra is missing.
		assertEquals(added.id, next.getLongExtra("alarm_id", -1));
		Activity p = Robolectric.buildActivity(AlarmPreferenceActivity.class, next).setup().get();
		// The description summary is awaited before the time and duration summaries are read, so
		// those reads happen after the screen has filled in.
		TestUtil.waitFor(() -> summary(p, R.id.preference_description).equals("Wake"));
		assertEquals(Utils.getTimeString(added.time, p), summary(p, R.id.preference_time));
		assertEquals(Utils.getDurationString(added.duration), summary(p, R.id.preference_duration));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneAddSelectsItBesideTheListAndDeleteAsksFirst() throws Exception {
		Activity a = start(1).get();
		a.findViewById(R.id.add_alarm).performClick();
		TestUtil.waitFor(() -> adapter(a).getCount() == 2);
		TestUtil.settle();
		// In two-pane mode nothing is started; the new alarm is selected in the list and its
		// settings appear in the side pane instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(alarm(1).id, adapter(a).getSelectedId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.preferences_list).getVisibility());
		assertEquals(Utils.getTimeString(alarm(1).time, a), summary(a, R.id.preference_time));
		// the shown alarm is dragged above the other one: Delete still deletes the shown one
		AlarmInfo shown = alarm(1);
		((DragSortListView) list(a)).moveItem(1, 0);
		TestUtil.settle();

		// The first delete is cancelled and the alarm count must stay at 2; only the second,
		// confirmed delete removes the shown alarm.
		a.findViewById(R.id.preference_delete_button).performClick();
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, manager().getAlarmCount());
		a.findViewById(R.id.preference_delete_button).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		TestUtil.waitFor(() -> adapter(a).getCount() == 1);
		assertEquals(1, AlarmsDb.getAlarms().getResult().size());
		assertFalse(manager().alarmExists(shown.id));
		// Once the selected alarm is gone, the side pane is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.preferences_list).getVisibility());
	}

	@Test
	public void enablingSchedulesTheNextOccurrenceOfItsDaysAndDisablingCancels() throws Exception {
		Activity p = alarmScreen(start(1).get(), 0);
		AlarmInfo alarm = alarm(0);
		AlarmManager am = (AlarmManager) p.getSystemService(Context.ALARM_SERVICE);

		click(p, R.id.preference_enabled);
		assertTrue(alarm.enabled);
		// Turning the alarm on moves its time to a future instant, and that instant must equal the
		// trigger time of the next alarm scheduled with the system.
		assertTrue(alarm.time > System.currentTimeMillis());
		assertEquals(alarm.time, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm will go off in "));
		assertEquals(p.getString(R.string.pref_enabled), summary(p, R.id.preference_enabled));

		// repeat on the day after tomorrow only
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 2);
		// For example, if today is Monday, then two days ahead is Wednesday, whose
		// Calendar.DAY_OF_WEEK value is 4; that value is looked up in R.array.day_values to find
		// which dialog row to tick.
		String value = Integer.toString(day.get(Calendar.DAY_OF_WEEK));
		int row = Arrays.asList(p.getResources().getStringArray(R.array.day_values)).indexOf(value);
		click(p, R.id.preference_days);
		((AlertDialog) TestUtil.showingDialog()).getListView().performItemClick(null, row, row);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(value, alarm.days);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarm.time);
		// With only that weekday ticked, the next occurrence must fall on exactly that calendar
		// day, and the system schedule must follow the new time.
		assertEquals(day.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		assertEquals(alarm.time, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
		assertEquals(p.getResources().getStringArray(R.array.days)[row], summary(p, R.id.preference_days));

		click(p, R.id.preference_enabled);
		// Turning the alarm off must clear every scheduled system alarm and save enabled as false.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(AlarmsDb.getAlarms().getResult().get(0).enabled);
		assertEquals(p.getString(R.string.pref_disabled), summary(p, R.id.preference_enabled));
	}

	@Test
	public void editedSettingsAreSavedAndShownInTheSummaryAndTheRow() throws Exception {
		ActivityController<Activity> c = start(1);
		Activity p = alarmScreen(c.get(), 0);
		click(p, R.id.preference_description);
		// The description dialog's text field is found by walking the dialog's view tree, because
		// no id is used for it here.
		first(TestUtil.showingDialog().getWindow().getDecorView(), EditText.class).setText("Shabbos");
		button(DialogInterface.BUTTON_POSITIVE);
		click(p, R.id.preference_time);
		((TimePickerDialog) TestUtil.showingDialog()).updateTime(7, 5);
		button(DialogInterface.BUTTON_POSITIVE);
		click(p, R.id.preference_duration);
		// row 0 is "custom", then 5s, 30s, 1m, ...
		((ListView) TestUtil.showingDialog().findViewById(android.R.id.list)).performItemClick(null, 3, 3);
		click(p, R.id.preference_vibrate);
		click(p, R.id.preference_ros);
		// A single DPAD_LEFT press moves the volume seek bar one step down; the saved volume is
		// then expected to be 95 and the label to read "95%".
		p.findViewById(R.id.seek_bar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

		AlarmInfo saved = AlarmsDb.getAlarms().getResult().get(0);
		assertEquals("Shabbos", saved.description);
		assertEquals(7, Utils.getAlarmHour(saved));
		assertEquals(5, Utils.getAlarmMinute(saved));
		// Row 3 of the duration list is the 1m entry, which is stored as 60000 ms.
		assertEquals(60000, saved.duration);
		assertFalse(saved.vibrate);
		assertFalse(saved.ros);
		assertEquals(95, saved.volume);
		assertEquals("Shabbos", summary(p, R.id.preference_description));
		assertEquals(Utils.getTimeString(7, 5, p), summary(p, R.id.preference_time));
		assertEquals("1m", summary(p, R.id.preference_duration));
		assertEquals(p.getString(R.string.pref_vibrate_off), summary(p, R.id.preference_vibrate));
		assertEquals(p.getString(R.string.pref_ros_off), summary(p, R.id.preference_ros));
		assertEquals("95%", ((TextView) p.findViewById(R.id.seek_bar_progress)).getText().toString());

		// Pausing and resuming the main screen reloads its list, so the first row must now show
		// the edited description and time.
		c.pause().resume();
		TestUtil.settle();
		String row = TestUtil.texts(list(c.get()).getChildAt(0));
		assertTrue(row, row.contains("Shabbos") && row.contains(Utils.getTimeString(7, 5, p)));
	}

	@Test
	public void soundIsAPlaylistOrARingtoneFromEitherPicker() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		Activity a = start(1).get();
		PlaylistManager.getInstance().addPlaylist(new PlaylistInfo("Morning"));
		Activity p = alarmScreen(a, 0);
		AlarmInfo alarm = alarm(0);

		click(p, R.id.preference_ringtone);
		item(0);
		((ListView) TestUtil.showingDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		TestUtil.settle();
		assertEquals("playlist://Morning", AlarmsDb.getAlarms().getResult().get(0).ringtone);
		assertEquals("playlist://Morning", summary(p, R.id.preference_ringtone));

		// asked which picker; "always use" the app's own
		click(p, R.id.preference_ringtone);
		// Choice 1 asks which picker to use; ticking "always use" and confirming saves the app's
		// own picker as the default, and its list then offers the tones that Media returns.
		item(1);
		TestUtil.showingDialog().findViewById(R.id.which_ringtone_picker_always_use).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		((AlertDialog) TestUtil.showingDialog()).getListView().performItemClick(null, 0, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		// The stored value is the file path from Media's _data column, while the summary shows the
		// name without ".ogg".
		assertEquals("/media/tone1.ogg", AlarmsDb.getAlarms().getResult().get(0).ringtone);
		assertEquals("tone1", summary(p, R.id.preference_ringtone));
		click(p, R.id.preference_ringtone);
		item(1);
		// Because the choice was saved, choice 1 now opens the app's picker directly, and its list
		// shows Media's "Tone 1" title.
		assertTrue(TestUtil.texts(TestUtil.showingDialog().getWindow().getDecorView()).contains("Tone 1"));
		button(DialogInterface.BUTTON_NEGATIVE);

		// the settings screen clears the choice, so the question comes back
		Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		ListView prefs = (ListView) f.getView().findViewById(android.R.id.list);
		// The settings list is searched for the preference by its title text and then clicked, so
		// the test does not depend on the preference's position.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if ("Clear Default Ringtone Picker".equals(String.valueOf(((Preference) prefs.getAdapter().getItem(i)).getTitle())))
				prefs.performItemClick(null, i, i);
		// After clearing, -1 is expected, which makes the app ask which picker to use again.
		assertEquals(-1, MySettings.getRingtonePickerAlwaysUse(s));

		click(p, R.id.preference_ringtone);
		item(1);
		// Answering the reopened question with the negative button chooses the system ringtone
		// picker, which is started for a result.
		button(DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult picker = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		// The system picker's reply carries the URI of media row 2; Media resolves that URI to
		// /media/tone2.ogg, which is then stored on the alarm and in the database.
		shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/2")));
		assertEquals("/media/tone2.ogg", alarm.ringtone);
		assertEquals("/media/tone2.ogg", AlarmsDb.getAlarms().getResult().get(0).ringtone);
		assertEquals("tone2", summary(p, R.id.preference_ringtone));
	}

	@Test
	public void deleteOnTheAlarmScreenAsksFirst() throws Exception {
		ActivityController<Activity> c = start(1);
		Activity p = alarmScreen(c.get(), 0);
		p.findViewById(R.id.preference_delete_button).performClick();
		button(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling leaves the screen open; confirming deletes the alarm and finishes the screen.
		assertFalse(p.isFinishing());
		p.findViewById(R.id.preference_delete_button).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals(0, manager().getAlarmCount());
		assertTrue(AlarmsDb.getAlarms().getResult().isEmpty());
		// Back on the main screen, resuming reloads the list, which is now empty, so the
		// empty-results view becomes visible.
		c.pause().resume();
		TestUtil.waitFor(() -> adapter(c.get()).getCount() == 0);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.empty_results).getVisibility());
	}

	@Test
	public void multiSelectCountsCopiesEverySettingAndDeletes() throws Exception {
		Activity a = start(1).get();
		PlaylistManager.getInstance().addPlaylist(new PlaylistInfo("Morning"));
		AlarmInfo first = alarm(0);
		// The first alarm is given values that differ from the defaults, so a copy that keeps
		// every field can be told apart from a freshly added alarm.
		first.description = "Copy me";
		first.ringtone = "playlist://Morning";
		first.days = "2,4";
		first.duration = 60000;
		first.vibrate = false;
		first.volume = 40;
		manager().enableAlarm(first, false);
		a.findViewById(R.id.add_alarm).performClick();
		TestUtil.waitFor(() -> adapter(a).getCount() == 2);
		TestUtil.settle();

		ListView l = list(a);
		// A long press of 1000 ms on a row starts selection mode with that row marked.
		TestUtil.touch(l.getChildAt(0), 1000);
		assertTitle(a, "1 alarm selected");
		assertTrue(TestUtil.marked(l.getChildAt(0)));
		assertFalse(TestUtil.marked(l.getChildAt(1)));
		// Clicking the second row twice first adds it to the selection and then removes it, so the
		// title count goes 1, 2, then back to 1.
		l.performItemClick(l.getChildAt(1), 1, 1);
		assertTitle(a, "2 alarms selected");
		l.performItemClick(l.getChildAt(1), 1, 1);
		assertTitle(a, "1 alarm selected");
		action(l, R.id.copy_alarms);
		TestUtil.waitFor(() -> adapter(a).getCount() == 3);
		AlarmInfo copy = AlarmsDb.getAlarms().getResult().get(2);
		// The whole copy is compared with the original through its JSON form, so a field left out
		// of the copy would make the strings differ.
		assertEquals(first.getAlarmJson().toString(), copy.getAlarmJson().toString());
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_alarm).getVisibility());

		// Copying ends selection mode, so a second long press is needed before select all and
		// delete.
		TestUtil.touch(l.getChildAt(0), 1000);
		action(l, R.id.select_all);
		assertTitle(a, "3 alarms selected");
		action(l, R.id.delete_selected);
		button(DialogInterface.BUTTON_POSITIVE);
		TestUtil.waitFor(() -> adapter(a).getCount() == 0);
		assertTrue(AlarmsDb.getAlarms().getResult().isEmpty());
	}

	@Test
	public void orderByDraggingOrByTimeIsKeptAfterARestart() throws Exception {
		ActivityController<Activity> c = start(1);
		c.get().findViewById(R.id.add_alarm).performClick();
		TestUtil.waitFor(() -> adapter(c.get()).getCount() == 2);
		AlarmInfo nine = alarm(0), ten = alarm(1);
		// The second alarm is moved to 10:00, so that sorting by time and the hand-made order give
		// different first rows.
		ten.time = Utils.getAlarmTimeInMillis("10:00");
		manager().saveAlarm(ten);
		DragSortListView l = (DragSortListView) list(c.get());
		assertTrue(l.isDragEnabled());
		// Dragging row 0 below row 1 makes ten the first alarm in the manager's list.
		l.moveItem(0, 1);
		assertEquals(ten.id, alarm(0).id);

		// The hand-made order must survive the restart; sorting by time then puts nine first and
		// turns dragging off.
		ActivityController<Activity> c2 = restart(c, 2);
		assertEquals(ten.id, alarm(0).id);
		sortByTime(c2.get());
		assertEquals(nine.id, alarm(0).id);
		assertFalse(((DragSortListView) list(c2.get())).isDragEnabled());

		ActivityController<Activity> c3 = restart(c2, 2);
		assertEquals(nine.id, alarm(0).id);
		// The sort choice also survives a restart; choosing it again goes back to the hand-made
		// order, with ten first, and turns dragging back on.
		assertTrue(shadowOf(c3.get()).getOptionsMenu().findItem(R.id.main_menu_sort_by_time).isChecked());
		assertFalse(((DragSortListView) list(c3.get())).isDragEnabled());
		sortByTime(c3.get());
		assertEquals(ten.id, alarm(0).id);
		assertTrue(((DragSortListView) list(c3.get())).isDragEnabled());
	}

	@Test
	public void anAlarmGoingOffCannotBeEdited() throws Exception {
		Activity a = start(1).get();
		AlarmInfo alarm = alarm(0);
		CheckBox box = (CheckBox) list(a).getChildAt(0).findViewById(R.id.main_alarm_enabled);
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		// Ticking the row's box enables the alarm; firing the scheduled PendingIntent then makes
		// the alarm go off.
		box.performClick();
		TestUtil.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null);
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		TestUtil.settle();
		assertTrue(Utils.isAlarmGoingOff(alarm));
		String cannot = "You cannot edit an alarm while it is going off.";

		// While the alarm is going off, unticking is refused: the box stays checked, enabled stays
		// true, and a toast explains why.
		box.performClick();
		TestUtil.settle();
		assertTrue(box.isChecked());
		assertTrue(alarm.enabled);
		assertEquals(cannot, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Activity p = alarmScreen(a, 0);
		// Opening the settings screen for an alarm that is going off finishes it at once, with the
		// same toast.
		assertTrue(p.isFinishing());
		assertEquals(cannot, ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneSelectionIsRestoredWhenTheScreenComesBack() throws Exception {
		ActivityController<Activity> c = start(1);
		c.get().findViewById(R.id.add_alarm).performClick();
		TestUtil.waitFor(() -> adapter(c.get()).getCount() == 2);
		ListView l = list(c.get());
		// The first row is selected before the screen is destroyed; the new screen started below
		// must select it again and show its settings in the side pane.
		l.performItemClick(l.getChildAt(0), 0, 0);
		c.pause().stop().destroy();

		Activity b = start(2).get();
		TestUtil.settle();
		assertEquals(alarm(0).id, adapter(b).getSelectedId());
		assertEquals(View.VISIBLE, b.findViewById(R.id.preferences_list).getVisibility());
		assertEquals(Utils.getTimeString(alarm(0).time, b), summary(b, R.id.preference_time));
		b.findViewById(R.id.preference_delete_button).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		TestUtil.waitFor(() -> adapter(b).getCount() == 1);
	}

	@Test
	public void alarmScreenWithoutItsAlarmGoesBack() throws Exception {
		Activity a = start(1).get();
		// Without an "alarm_id" extra, the screen shows an error toast, starts AlarmMainActivity
		// and finishes.
		Activity none = Robolectric.buildActivity(AlarmPreferenceActivity.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(a.getString(R.string.no_alarm_error), ShadowToast.getTextOfLatestToast());
		assertEquals(AlarmMainActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

		// An id that matches no alarm also makes the screen finish.
		Intent gone = new Intent(a, AlarmPreferenceActivity.class).putExtra("alarm_id", 99L);
		assertTrue(Robolectric.buildActivity(AlarmPreferenceActivity.class, gone).setup().get().isFinishing());
	}

	/** Leaves the screen, lets the app stop and starts it again as a new process would. */
	private static ActivityController<Activity> restart(ActivityController<Activity> c, int count) throws Exception {
		c.pause().stop().destroy();
		// a hand-made order is saved on a thread of its own
		final long[] order = ids();
		// The order is read from the in-memory list before TestUtil.fresh. When isSortByDefault is
		// true, the loop waits until the database ids match that list element by element, so the
		// restarted app loads the same order.
		if (manager().isSortByDefault())
			TestUtil.waitFor(() -> Arrays.equals(order, dbIds()));
		TestUtil.fresh();
		// The Application's onCreate is run again by hand, so the singletons are set up afresh, as
		// a new process would do.
		RuntimeEnvironment.getApplication().onCreate();
		return start(count);
	}

	private static long[] ids() {
		// Ids in the manager's current list order.
		return manager().getAlarmsList().stream().mapToLong(x -> x.id).toArray();
	}

	private static long[] dbIds() {
		// Ids in the order the database returns them, compared with ids() after a drag.
		return AlarmsDb.getAlarms().getResult().stream().mapToLong(x -> x.id).toArray();
	}

	private static ActivityController<Activity> start(int count) throws Exception {
		ActivityController<Activity> c = TestUtil.launch();
		// The null check is needed because the adapter is only attached once the list has loaded;
		// until then, adapter(...) returns null.
		TestUtil.waitFor(() -> adapter(c.get()) != null && adapter(c.get()).getCount() == count);
		// Any dialog shown at launch is dismissed, so the first dialog a test opens is the one
		// TestUtil.showingDialog returns.
		if (TestUtil.showingDialog() != null)
			TestUtil.showingDialog().dismiss();
		return c;
	}

	/** Taps the row, then opens the screen the tap asked for. */
	private static Activity alarmScreen(Activity main, int row) {
		ListView l = list(main);
		l.performItemClick(l.getChildAt(row), row, row);
		// In single-pane mode a row tap starts the settings screen; the test builds that screen
		// from the captured Intent itself.
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity p = Robolectric.buildActivity(AlarmPreferenceActivity.class, next).setup().get();
		TestUtil.settle();
		return p;
	}

	private static void sortByTime(Activity a) {
		// The menu item is sent through onMenuItemSelected, as a tap on the options menu would be.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_sort_by_time));
		TestUtil.settle();
	}

	/** Picks an item of the contextual action bar, shown or in its overflow. */
	private static void action(ListView l, int id) {
		// The contextual mode is read from the ListView's private field, so items kept in its
		// overflow can be triggered too.
		ActionMode mode = ReflectionHelpers.getField(l, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(id, 0);
		TestUtil.settle();
	}

	private static void assertTitle(Activity a, String title) {
		TestUtil.settle();
		// The title is looked for anywhere in the window's text, because the action mode's title
		// view has no id used here.
		String shown = TestUtil.texts(a.getWindow().getDecorView());
		assertTrue(shown, shown.contains(title));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestUtil.settle();
	}

	private static void item(int which) {
		((AlertDialog) TestUtil.showingDialog()).getListView().performItemClick(null, which, which);
		TestUtil.settle();
	}

	private static void button(int which) {
		// Settling before the lookup lets a dialog that was just asked for be shown, so
		// showingDialog finds it.
		TestUtil.settle();
		((AlertDialog) TestUtil.showingDialog()).getButton(which).performClick();
		TestUtil.settle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	private static MyAlarmManager manager() {
		return MyAlarmManager.getInstance();
	}

	private static AlarmInfo alarm(int position) {
		return manager().getAlarmsList().get(position);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.alarm_list);
	}

	private static AlarmListAdapter adapter(Activity a) {
		// The DragSortListView wraps the app's adapter, and getInputAdapter returns the
		// AlarmListAdapter inside that wrapper.
		return (AlarmListAdapter) ((DragSortListView) list(a)).getInputAdapter();
	}

	private static String summary(Activity a, int row) {
		// The row id names a preference view, and its summary is read from the
		// android.R.id.summary view inside it.
		return ((TextView) a.findViewById(row).findViewById(android.R.id.summary)).getText().toString();
	}

	/** The device's sounds: tone N is /media/toneN.ogg, content://media/.../N. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The tone number comes from a numeric last path segment first, then from a selection
			// that mentions tone2, and otherwise defaults to 1; for example, .../media/2 gives n =
			// "2".
			String n = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment()
					: selection != null && selection.contains("tone2") ? "2" : "1";
			// With no projection, four columns are returned; for tone 2 the row is "2", "Tone 2",
			// "tone2.ogg", "/media/tone2.ogg".
			String[] cols = projection != null ? projection : new String[] { "_id", "title", "_display_name", "_data" };
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = cols[i].equals("_id") ? n : cols[i].equals("_data") ? "/media/tone" + n + ".ogg"
						: cols[i].equals("_display_name") ? "tone" + n + ".ogg"
						: cols[i].startsWith("\"") ? cols[i].replace("\"", "") : "Tone " + n;
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Type lookups and writes are not used by these tests, so they do nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
