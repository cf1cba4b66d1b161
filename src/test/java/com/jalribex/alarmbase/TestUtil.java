package com.jalribex.alarmbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.alarm.AlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Test helpers: the app's work runs in AsyncTasks and threads, so tests run the main looper until
 * a condition holds.
 */
public class TestUtil {

	/**
	 * A new install on a device: the device's own values that the host leaves unset (Robolectric
	 * has no ANDROID_ID), and a new process. Called before the application is created (tests use
	 * @LazyApplication).
	 */
	public static void device() throws Exception {
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
		fresh();
	}

	/**
	 * A new process: the app's singletons (database, alarms, playlists, durations, cached settings)
	 * and its static alarm state outlive a test in Robolectric's sandbox, so they are replaced by new ones.
	 */
	public static void fresh() throws Exception {
		for (String c : new String[] { "db.DbHelper", "alarm.hide.MyAlarmManager", "playlists.PlaylistManager",
				"duration.MyDurationManager" }) {
			Class<?> holder = Class.forName("com.jalribex.alarmbase." + c + "$Singleton");
			Object old = ReflectionHelpers.getStaticField(holder, "instance");
			if (c.equals("db.DbHelper") && ReflectionHelpers.getField(old, "myOpenHelperInstance") != null)
				((SQLiteOpenHelper) ReflectionHelpers.getField(old, "myOpenHelperInstance")).close();
			ReflectionHelpers.setStaticField(holder, "instance", ReflectionHelpers.callConstructor(old.getClass()));
		}
		ReflectionHelpers.setStaticField(Class.forName("com.jalribex.alarmbase.settings.MySettings$MyPreferenceManager"), "prefs", null);
		ReflectionHelpers.callStaticMethod(AlarmReceiver.class, "resetAlarmAlert");
		ReflectionHelpers.setStaticField(Class.forName("com.jalribex.alarmbase.alarm.AlarmWakeLock"), "wakeLock", null);
		ReflectionHelpers.setStaticField(AlarmGoneOffService.class, "isGoingOff", false);
		ReflectionHelpers.setStaticField(AlarmGoneOffService.class, "mAlarm", null);
	}

	/** Starts the stub server on a loopback port and points the app's setting urlProperty at it. */
	public static StubServer startStub(String urlProperty) throws IOException {
		StubServer stub = StubServer.start(0);
		System.setProperty(urlProperty, "http://127.0.0.1:" + stub.port());
		return stub;
	}

	/** Stops the stub server and gives the setting back its default. */
	public static void stopStub(StubServer stub, String urlProperty) {
		System.clearProperty(urlProperty);
		stub.stop();
	}

	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("condition not met in time");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/** A finger on a row of its list for holdMs, then lifted: a tap, or at 1000 ms a long press. */
	public static void touch(View row, long holdMs) {
		ListView l = (ListView) row.getParent();
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
		// a tap is handed on once the row has shown as pressed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
		settle();
	}

	/**
	 * Whether a row shows the mark of a picked row: the drawable list_selector_activated. A
	 * drag-sort list wraps each row in a view of its own.
	 */
	public static boolean marked(View row) {
		View r = row.getBackground() == null ? ((ViewGroup) row).getChildAt(0) : row;
		Drawable shown = r.getBackground().getCurrent();
		return shown instanceof ColorDrawable && ((ColorDrawable) shown).getColor()
				== ((ColorDrawable) row.getResources().getDrawable(R.drawable.list_selector_activated)).getColor();
	}

	/** The dialog that is showing now, or null. */
	public static Dialog showingDialog() {
		Dialog showing = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				showing = d;
		return showing;
	}

	/** The text of every visible TextView under v, one a line. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Starts the activity of the manifest's MAIN/LAUNCHER filter, as the launcher does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}
}
