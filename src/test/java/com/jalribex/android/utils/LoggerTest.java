/*
 * Checks that Logger sends each entry both to logcat under the tag "Shabbos Alarm" and to the file
 * "log" in the app's files directory, one JSON object per line with LEVEL, MESSAGE and TIMESTAMP.
 * It also checks that an oversized file is cut back to whole, newest entries. lastEntry parses the
 * file's final line.
 */
package com.jalribex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.jalribex.alarmbase.TestUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoggerTest {

	private Context c;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		c = RuntimeEnvironment.getApplication();
	}

	@Test
	public void entriesGoToLogcatAndTheLogFile() throws Exception {
		Logger.w("Low battery", new IllegalStateException("cause"));
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Shabbos Alarm");
		// The last item is taken, since earlier entries under the tag may exist.
		ShadowLog.LogItem item = items.get(items.size() - 1);
		assertEquals(Log.WARN, item.type);
		assertEquals("Low battery", item.msg);
		JSONObject entry = lastEntry();
		assertEquals("WARN", entry.getString("LEVEL"));
		// The file entry carries the throwable after a newline, while the logcat message is the
		// text alone.
		assertTrue(entry.getString("MESSAGE").startsWith("Low battery\njava.lang.IllegalStateException: cause"));
		assertTrue(entry.getLong("TIMESTAMP") > 0);

		// the app runs in debug mode, so info entries are kept too; i() names its caller
		Logger.i();
		assertEquals("INFO", lastEntry().getString("LEVEL"));
		// Called with no arguments, i() writes its caller as class name, method name and "()".
		assertEquals(getClass().getName() + ".entriesGoToLogcatAndTheLogFile()", lastEntry().getString("MESSAGE"));
	}

	@Test
	public void aLongLogKeepsItsNewestWholeEntries() throws Exception {
		File log = new File(c.getFilesDir(), "log");
		PrintWriter out = new PrintWriter(log, "UTF-8");
		// Each line is roughly 130 bytes (80 x's plus the number and the JSON keys), about 390,000
		// bytes in all, well over the 262,144 checked below.
		for (int i = 0; i < 3000; i++)
			out.println(new JSONObject().put("LEVEL", "INFO").put("MESSAGE", i + " " + new String(new char[80]).replace('\0', 'x')).put("TIMESTAMP", i));
		out.close();

		Logger.e("Newest");
		// A single new entry must bring the file under 256 KiB.
		assertTrue(log.length() < 256 * 1024);
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		for (String line : lines)
			new JSONObject(line);
		// Entry 0 had TIMESTAMP 0, so a positive value shows the oldest entries were dropped.
		assertTrue(new JSONObject(lines.get(0)).getLong("TIMESTAMP") > 0);
		assertEquals("Newest", lastEntry().getString("MESSAGE"));
	}

	private JSONObject lastEntry() throws Exception {
		List<String> lines = Files.readAllLines(new File(c.getFilesDir(), "log").toPath(), StandardCharsets.UTF_8);
		// Reads the whole file on each call, so it reflects every write made so far.
		return new JSONObject(lines.get(lines.size() - 1));
	}
}
