/*
 * Exercises the playlist manager and editor end to end with Robolectric: creating, renaming,
 * deleting and reordering playlists and tracks, previewing tracks, and an alarm ringing through a
 * playlist. Playlists are created through PlaylistManager, and device audio through the Media
 * provider plus ShadowMediaPlayer entries. Screens are reached from the launched main activity,
 * and the static manager field keeps the last manager controller so tests can recreate or destroy
 * it. After each action, settle() or later() lets the main looper run, and waitFor() polls until
 * work has reached the database, which is read back through stored(). goOff() fires an alarm and
 * returns its service, which each test destroys in a finally block.
 */
package com.jalribex.alarmbase.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.TestUtil;
import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.alarm.AlarmPreferenceActivity;
import com.jalribex.alarmbase.alarm.AlarmRinger;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.PlaylistsDb;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaylistsTest {
	/** The controller of the last playlist manager opened. */
	private static ActivityController<PlaylistManagerActivity> manager;

	@Before
	public void device() throws Exception {
		TestUtil.device();
	}

	@Test
	public void managerAddsListsAndOpensPlaylists() throws Exception {
		PlaylistManagerActivity a = openManager(main());
		// A name made only of spaces counts as empty.
		addPlaylist(a, "  ");
		assertEquals("The playlist name cannot be empty.", ShadowToast.getTextOfLatestToast());
		nameDialog("Morning Mix");
		// A valid name closes the dialog and stores the playlist.
		assertNull(TestUtil.showingDialog());
		assertNotNull(stored("Morning Mix"));
		// The new playlist opens in the list's place
		EditPlaylistFragment ed = editor(a);
		assertTrue(a.listFrag.isHidden());
		assertFalse(ed.isHidden());
		// In a single pane the editor is placed in the list's own container.
		assertEquals(R.id.playlist_list_frag_container, ((View) ed.getView().getParent()).getId());
		assertEquals("Morning Mix", ed.nameBox.getText().toString());

		// Back returns from the editor to the list.
		a.onBackPressed();
		TestUtil.settle();
		assertFalse(a.listFrag.isHidden());
		addPlaylist(a, "Morning Mix");
		assertEquals("There is already a playlist with this name.", ShadowToast.getTextOfLatestToast());
		nameDialog("Evening");
		a.onBackPressed();
		TestUtil.settle();
		ListView list = playlists(a);
		assertEquals(2, list.getAdapter().getCount());
		// Evening is at position 0 although it was added second, so the adapter does not keep
		// insertion order.
		assertEquals("Evening", ((PlaylistInfo) list.getAdapter().getItem(0)).getName());
		// Tapping row 1, Morning Mix, reuses the same editor fragment, which now shows that name.
		tap(list, 1);
		assertTrue(a.listFrag.isHidden());
		assertEquals("Morning Mix", ed.nameBox.getText().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoPaneShowsEditorBesideList() throws Exception {
		playlist("Evening");
		playlist("Morning");
		PlaylistManagerActivity a = openManager(main());
		EditPlaylistFragment ed = editor(a);
		View content = ed.getView().findViewById(R.id.playlist_editor_content);
		// later lets the layout run before the editor's container and visibility are read.
		later(200);
		assertEquals(R.id.playlist_edit_frag_container, ((View) ed.getView().getParent()).getId());
		// With no playlist picked yet, the editor's content is hidden.
		assertEquals(View.GONE, content.getVisibility());
		// Row 1 is Morning. In two panes the list stays visible beside the editor.
		tap(playlists(a), 1);
		assertFalse(a.listFrag.isHidden());
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals("Morning", ed.nameBox.getText().toString());
		// Multi-select in the list clears the editor
		playlists(a).setItemChecked(0, true);
		TestUtil.settle();
		assertEquals(View.GONE, content.getVisibility());
	}

	@Test
	public void recreatedManagerShowsWhatItShowed() throws Exception {
		playlist("Morning");
		openManager(main());
		// The first recreate happens with the list showing, and the list must still be showing
		// afterwards.
		manager.recreate();
		TestUtil.settle();
		assertFalse(manager.get().listFrag.isHidden());
		// After the only playlist is opened, a recreate must bring back the editor with the list
		// hidden.
		tap(playlists(manager.get()), 0);
		manager.recreate();
		TestUtil.settle();
		assertTrue(manager.get().listFrag.isHidden());
		assertFalse(editor(manager.get()).isHidden());
	}

	@Test
	public void shownListChangesOnlyWhenAddIsHandedOn() throws Exception {
		playlist("Evening");
		PlaylistManagerActivity a = openManager(main());
		a.findViewById(R.id.playlist_list_add_playlist).performClick();
		TestUtil.settle();
		AlertDialog d = (AlertDialog) TestUtil.showingDialog();
		editText(d.getWindow().getDecorView()).setText("Morning");
		// OK is pressed without settling, so the main looper has not yet run the work queued by
		// the add.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The add's worker has run; the list was told of one playlist and its adapter still holds one
		for (int i = 0; i < 500 && PlaylistManager.getInstance().getPlaylistCount() < 2; i++)
			Thread.sleep(10);
		assertEquals(2, PlaylistManager.getInstance().getPlaylistCount());
		assertEquals(1, playlists(a).getAdapter().getCount());
		// Only once settle runs the queued main-thread work does the adapter take in the new
		// playlist.
		TestUtil.settle();
		assertNotNull(stored("Morning"));
		assertEquals(2, playlists(a).getAdapter().getCount());
	}

	@Test
	public void managerDeletesSelectedAndAll() throws Exception {
		playlist("A");
		playlist("B");
		playlist("C");
		PlaylistManagerActivity a = openManager(main());
		ListView list = playlists(a);
		// Lays out the rows so that getChildAt returns views to touch.
		later(100);
		// A 1000 ms touch is a long press, and it checks row 1 alone.
		TestUtil.touch(list.getChildAt(1), 1000);
		assertTrue(TestUtil.marked(list.getChildAt(1)));
		assertFalse(TestUtil.marked(list.getChildAt(0)));
		clickAction(a, R.id.delete_selected);
		confirm();
		// Row 1 held B, so B is gone from the database and two rows remain.
		assertNull(stored("B"));
		assertEquals(2, list.getAdapter().getCount());

		// Checking row 0 starts multi-select again, and select all then checks both remaining
		// rows.
		list.setItemChecked(0, true);
		TestUtil.settle();
		clickAction(a, R.id.select_all);
		assertEquals(2, list.getCheckedItemCount());
		clickAction(a, R.id.delete_selected);
		confirm();
		assertEquals(0, list.getAdapter().getCount());
		// The database agrees with the emptied list.
		assertEquals(0, PlaylistsDb.getPlaylists().getResult().size());
	}

	@Test
	public void renameMovesAlarmsAndRefusedRenameChangesNothing() throws Exception {
		playlist("Evening");
		playlist("Morning");
		EditPlaylistFragment ed = openEditor("Morning");
		// Points the first alarm at Morning, so the rename can be checked through its ringtone.
		AlarmInfo alarm = alarmPlaying("playlist://Morning");
		ed.nameBox.performClick();
		TestUtil.settle();
		// Evening is taken, so the dialog stays open and the name, the stored row and the alarm's
		// ringtone are all unchanged.
		nameDialog("Evening");
		assertEquals("There is already a playlist with this name.", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestUtil.showingDialog());
		assertEquals("Morning", ed.nameBox.getText().toString());
		assertNotNull(stored("Morning"));
		assertEquals("playlist://Morning", MyAlarmManager.getInstance().getAlarm(alarm.id).ringtone);

		nameDialog("Dawn");
		assertNull(TestUtil.showingDialog());
		assertEquals("Dawn", ed.nameBox.getText().toString());
		assertNull(stored("Morning"));
		assertNotNull(stored("Dawn"));
		assertEquals("playlist://Dawn", MyAlarmManager.getInstance().getAlarm(alarm.id).ringtone);
	}

	@Test
	public void shuffleTurnsOnAndOff() throws Exception {
		playlist("Morning");
		View shuffle = openEditor("Morning").getView().findViewById(R.id.playlist_editor_shuffle);
		shuffle.performClick();
		// waitFor is needed because the save reaches the database only after the click has
		// returned.
		TestUtil.waitFor(() -> stored("Morning").shouldShuffle());
		shuffle.performClick();
		TestUtil.waitFor(() -> !stored("Morning").shouldShuffle());
	}

	@Test
	public void addTracksFromDeviceAudio() throws Exception {
		// Morning already holds Birds, and the device has Alpha, Birds and Cello.
		playlist("Morning", "Birds");
		audio("Alpha", "Birds", "Cello");
		EditPlaylistFragment ed = openEditor("Morning");
		ed.getView().findViewById(R.id.playlist_editor_add_tracks).performClick();
		TestUtil.settle();
		AlertDialog d = (AlertDialog) TestUtil.showingDialog();
		ListView items = d.getListView();
		// The chooser lists all three device tracks with those already in the playlist checked:
		// Alpha unchecked, Birds checked.
		assertEquals(3, items.getAdapter().getCount());
		assertEquals("Alpha", items.getAdapter().getItem(0).toString());
		assertFalse(items.isItemChecked(0));
		assertTrue(items.isItemChecked(1));
		// Tapping Cello checks it and tapping Birds unchecks it, so OK leaves only Cello.
		tap(items, 2);
		tap(items, 1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.waitFor(() -> stored("Morning").getTracks().equals(Arrays.asList(path("Cello"))));
		assertEquals("Cello", texts(tracks(ed)));
	}

	@Test
	public void removeTracksByButtonAndMultiSelect() throws Exception {
		playlist("Morning", "A", "B", "C", "D");
		audio("A", "B", "C", "D");
		ListView tracks = tracks(openEditor("Morning"));
		later(100);
		// Row 1 is B, and its delete button removes it, leaving three tracks.
		tracks.getChildAt(1).findViewById(R.id.playlist_editor_delete).performClick();
		TestUtil.waitFor(() -> stored("Morning").getTracks().size() == 3);
		assertEquals("A C D", texts(tracks));

		// A long press on A starts multi-select, then a short touch adds row 2, which is now D.
		TestUtil.touch(tracks.getChildAt(0), 1000);
		TestUtil.touch(tracks.getChildAt(2), 0);
		assertEquals(2, tracks.getCheckedItemCount());
		clickAction((Activity) tracks.getContext(), R.id.delete_selected);
		confirm();
		// Only C is left in both the database and the list.
		assertEquals(Arrays.asList(path("C")), stored("Morning").getTracks());
		assertEquals("C", texts(tracks));
	}

	@Test
	public void dragReordersTracks() throws Exception {
		playlist("Morning", "A", "B", "C");
		audio("A", "B", "C");
		ListView tracks = tracks(openEditor("Morning"));
		// What a finished drag of the first row onto the last hands on
		((DragSortListView) tracks).moveItem(0, 2);
		// Moving row 0 to position 2 turns A B C into B C A.
		TestUtil.waitFor(() -> stored("Morning").getTracks().get(2).equals(path("A")));
		assertEquals("B C A", texts(tracks));
	}

	@Test
	public void previewPlaysAndPausesTrack() throws Exception {
		playlist("Morning", "A", "B");
		audio("A", "B");
		EditPlaylistFragment ed = openEditor("Morning");
		ListView tracks = tracks(ed);
		later(100);
		View control = tracks.getChildAt(1).findViewById(R.id.playlist_editor_media_control);
		// a tap on the row presses its play control
		TestUtil.touch(tracks.getChildAt(1), 0);
		// mediaPlayer is a private field of the fragment, read by reflection.
		MediaPlayer mp = ReflectionHelpers.getField(ed, "mediaPlayer");
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource(path("B")), shadowOf(mp).getDataSource());
		assertEquals(ed.getString(R.string.playlist_media_control_pause_cd), control.getContentDescription());
		// Pressing the control while the track plays stops the preview. The fragment's player
		// field goes back to null and the control offers play again.
		control.performClick();
		TestUtil.settle();
		assertNull(ReflectionHelpers.getField(ed, "mediaPlayer"));
		assertEquals(ed.getString(R.string.playlist_media_control_play_cd), control.getContentDescription());
		// A preview still playing stops when the screen goes
		TestUtil.touch(tracks.getChildAt(0), 0);
		// The player for A is kept before the manager is destroyed. END is the state of a released
		// MediaPlayer.
		mp = ReflectionHelpers.getField(ed, "mediaPlayer");
		manager.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void menuDeletesPlaylist() throws Exception {
		playlist("Morning");
		playlist("Evening");
		// The editor's activity is the manager that openEditor opened.
		PlaylistManagerActivity a = (PlaylistManagerActivity) openEditor("Morning").getActivity();
		assertTrue(shadowOf(a).clickMenuItem(R.id.playlist_editor_menu_delete));
		TestUtil.settle();
		confirm();
		assertNull(stored("Morning"));
		// After the delete, the list comes back in place of the editor with one playlist.
		assertFalse(a.listFrag.isHidden());
		assertEquals(1, playlists(a).getAdapter().getCount());
	}

	@Test
	public void managerRefusedWhileAlarmGoesOff() throws Exception {
		playlist("Morning", "A");
		audio("A");
		Activity main = main();
		// An alarm already ringing through Morning is what makes the manager refuse to open.
		ServiceController<AlarmGoneOffService> service = goOff(alarmPlaying("playlist://Morning"));
		try {
			PlaylistManagerActivity a = openManager(main);
			assertEquals("You cannot edit playlists while an alarm is going off.", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		} finally {
			// The service is destroyed even when a check fails, so the going-off state does not
			// carry into later tests.
			service.destroy();
		}
	}

	@Test
	public void alarmPlaysPlaylistPickedOnAlarmScreen() throws Exception {
		playlist("Evening", "C");
		playlist("Morning", "A", "B");
		audio("A", "B", "C");
		Activity main = main();
		tap((ListView) main.findViewById(R.id.alarm_list), 0);
		Activity screen = Robolectric.buildActivity(AlarmPreferenceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TestUtil.settle();
		screen.findViewById(R.id.preference_ringtone).performClick();
		TestUtil.settle();
		// The ringtone dialog's first entry leads on to the playlist chooser.
		tap(((AlertDialog) TestUtil.showingDialog()).getListView(), 0);
		// Row 1 of the chooser is Morning, after Evening.
		tap((ListView) TestUtil.showingDialog().findViewById(android.R.id.list), 1);
		AlarmInfo alarm = MyAlarmManager.getInstance().getAlarmsList().get(0);
		assertEquals("playlist://Morning", alarm.ringtone);

		ServiceController<AlarmGoneOffService> service = goOff(alarm);
		try {
			assertTrue(playing().isPlaying());
			assertEquals(DataSource.toDataSource(path("A")), shadowOf(playing()).getDataSource());
			// The next track follows when one ends
			later(1000);
			assertTrue(playing().isPlaying());
			assertEquals(DataSource.toDataSource(path("B")), shadowOf(playing()).getDataSource());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void spacedRenameIsTrimmedAndLaterSavesReachTheDb() throws Exception {
		playlist("Morning");
		EditPlaylistFragment ed = openEditor("Morning");
		ed.nameBox.performClick();
		TestUtil.settle();
		// The spaced name is trimmed to Dawn, and the later shuffle save finds the row under that
		// new name.
		nameDialog("  Dawn ");
		assertEquals("Dawn", ed.nameBox.getText().toString());
		ed.getView().findViewById(R.id.playlist_editor_shuffle).performClick();
		TestUtil.waitFor(() -> stored("Dawn").shouldShuffle());
	}

	@Test
	public void shuffledAlarmPlaysEveryTrackOncePerRound() throws Exception {
		playlist("Morning", "A", "B", "C", "D");
		audio("A", "B", "C", "D");
		main();
		// Shuffle is set on the manager's in-memory playlist before the alarm goes off.
		PlaylistManager.getInstance().getPlaylist("Morning").setShuffle(true);
		ServiceController<AlarmGoneOffService> service = goOff(alarmPlaying("playlist://Morning"));
		try {
			HashSet<DataSource> played = new HashSet<DataSource>();
			// Each 1000 ms step ends one track. Four distinct sources across four tracks means no
			// track repeated within the round.
			for (int i = 0; i < 4; i++) {
				played.add(shadowOf(playing()).getDataSource());
				later(1000);
			}
			assertEquals(4, played.size());
		} finally {
			service.destroy();
		}
	}

	// --- helpers

	/** Starts the app and closes its first-run dialog. */
	private static Activity main() throws Exception {
		// Waits for the single alarm row before dismissing the dialog, so that later dialog
		// lookups find the right one.
		Activity main = TestUtil.launch().get();
		ListView alarms = (ListView) main.findViewById(R.id.alarm_list);
		TestUtil.waitFor(() -> alarms.getAdapter() != null && alarms.getAdapter().getCount() == 1);
		TestUtil.showingDialog().dismiss();
		return main;
	}

	private static PlaylistManagerActivity openManager(Activity main) {
		shadowOf(main).clickMenuItem(R.id.main_menu_playlist_manager);
		Intent i = shadowOf(main).getNextStartedActivity();
		// Checks that the menu asked for the manager, then builds it from that intent and keeps
		// its controller in manager.
		assertEquals(PlaylistManagerActivity.class.getName(), i.getComponent().getClassName());
		manager = Robolectric.buildActivity(PlaylistManagerActivity.class, i).setup();
		TestUtil.settle();
		return manager.get();
	}

	private static EditPlaylistFragment openEditor(String name) throws Exception {
		// Opens a fresh main screen and manager, then taps the row the adapter gives for the name.
		PlaylistManagerActivity a = openManager(main());
		tap(playlists(a), ((PlaylistListAdapter) playlists(a).getAdapter()).getPositionForName(name));
		return editor(a);
	}

	private static EditPlaylistFragment editor(PlaylistManagerActivity a) {
		// The editor is looked up by its fragment tag, whether it is shown or hidden.
		return (EditPlaylistFragment) a.getSupportFragmentManager().findFragmentByTag("editor");
	}

	private static ListView playlists(Activity a) {
		return (ListView) a.findViewById(R.id.playlist_manager_playlists_list);
	}

	private static ListView tracks(EditPlaylistFragment ed) {
		return (ListView) ed.getView().findViewById(R.id.playlist_editor_tracks_list);
	}

	/** Lets the main looper's clock run on, drawing frames and running delayed work. */
	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(ListView list, int position) {
		// later runs the layout first, so getChildAt(position) finds the row view.
		later(100);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		TestUtil.settle();
	}

	/** The track names the list shows. */
	private static String texts(ListView tracks) {
		// Reads only the laid-out children, so it suits lists short enough to fit on the screen.
		later(100);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tracks.getChildCount(); i++)
			names.add(((TextView) tracks.getChildAt(i).findViewById(R.id.playlist_editor_name)).getText().toString());
		return String.join(" ", names);
	}

	private static void addPlaylist(PlaylistManagerActivity a, String name) {
		a.findViewById(R.id.playlist_list_add_playlist).performClick();
		TestUtil.settle();
		nameDialog(name);
	}

	/** Types the name into the showing name dialog and taps OK. */
	private static void nameDialog(String name) {
		AlertDialog d = (AlertDialog) TestUtil.showingDialog();
		editText(d.getWindow().getDecorView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
	}

	private static EditText editText(View v) {
		// Depth-first search for the first EditText in a view tree. It returns null when there is
		// none.
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private static void confirm() {
		((AlertDialog) TestUtil.showingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.settle();
	}

	/** Taps an item of the contextual action bar. */
	private static void clickAction(Activity a, int id) {
		// Searches the whole decor view, where the contextual action bar's items are, not only the
		// activity's content.
		a.getWindow().getDecorView().findViewById(id).performClick();
		TestUtil.settle();
	}

	/** Enables the alarm and lets it go off as the system does: its alert, then the service. */
	private static ServiceController<AlarmGoneOffService> goOff(AlarmInfo alarm) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MyAlarmManager.getInstance().enableAlarm(alarm, false);
		// Sending the scheduled alarm's operation fires it.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		TestUtil.settle();
		// Robolectric records started services instead of running them, so the service is built
		// from the recorded intent and its command is started here.
		ServiceController<AlarmGoneOffService> service = Robolectric.buildService(AlarmGoneOffService.class,
				shadowOf((android.app.Application) app).getNextStartedService()).create();
		service.startCommand(0, 1);
		TestUtil.settle();
		assertTrue(AlarmGoneOffService.isAlarmGoingOff());
		return service;
	}

	/** The alarm's player. */
	private static MediaPlayer playing() {
		// AlarmRinger keeps its player in a static field, read by reflection.
		return ReflectionHelpers.getStaticField(AlarmRinger.class, "mediaPlayer");
	}

	private static String path(String title) {
		// The same path is used for playlist tracks, media store rows and player sources, so they
		// match each other.
		return "/sdcard/Music/" + title + ".mp3";
	}

	private static PlaylistInfo stored(String name) {
		return PlaylistsDb.getPlaylistByName(name).getResult();
	}

	/** Creates a playlist of the given titles through the app's manager. */
	private static void playlist(String name, String... titles) {
		// Gets the application first so that it exists, since it loads lazily, before
		// PlaylistManager is used.
		RuntimeEnvironment.getApplication();
		PlaylistInfo p = new PlaylistInfo(name);
		for (String t : titles)
			p.getTracks().add(path(t));
		assertTrue(PlaylistManager.getInstance().addPlaylist(p).isSuccess());
	}

	private static AlarmInfo alarmPlaying(String ringtone) {
		// Uses the first alarm and saves the new ringtone through MyAlarmManager.
		AlarmInfo alarm = MyAlarmManager.getInstance().getAlarmsList().get(0);
		alarm.ringtone = ringtone;
		MyAlarmManager.getInstance().saveAlarm(alarm);
		return alarm;
	}

	/** Puts audio files on the device: rows of the media store, and media the player can play. */
	private static void audio(String... titles) {
		// Registers the Media provider under the media authority, so MediaStore audio queries and
		// inserts reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		for (String t : titles) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Audio.Media.TITLE, t);
			v.put(MediaStore.Audio.Media.TITLE_KEY, t.toLowerCase());
			v.put(MediaStore.Audio.Media.DISPLAY_NAME, t + ".mp3");
			v.put(MediaStore.Audio.Media.DATA, path(t));
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
			// Each track is 1000 ms long with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(t)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** The media store: every audio row is on external storage, none on internal. */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database with no file behind it.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (title, title_key, _display_name, _data)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only URIs whose first path segment is external get rows. Any other volume gets null,
			// so queries for internal storage find nothing.
			return "external".equals(uri.getPathSegments().get(0))
					? db.query("audio", projection, selection, args, null, null, order) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert lands in the one table, whatever the URI.
			db.insert("audio", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes and updates are not supported and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
