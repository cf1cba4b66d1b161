/*
 * Hands a throwable straight to the default uncaught-exception handler and checks what the app's
 * handler does with it. It sends a CRASH report to the stub server, puts the stack trace in the
 * log as a JSON line, deletes the log file and kills the process, a kill that ShadowProcess only
 * records. The second test stops the server first and shows the process still ends.
 */
package com.jalribex.alarmbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import com.jalribex.alarmbase.TestUtil;
import com.jalribex.android.utils.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Map;

import stubserver.StubServer;

/**
 * An uncaught exception, handed to the app's handler as the JVM does; the host only records the
 * process kill.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {

	private StubServer stub;
	private Context c;

	@Before
	public void device() throws Exception {
		TestUtil.device();
		stub = TestUtil.startStub("alarm.info.url");
		c = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStub() {
		TestUtil.stopStub(stub, "alarm.info.url");
	}

	@Test
	public void crashIsLoggedReportedAndEndsTheProcess() throws Exception {
		Logger.e("Entry before the crash");
		crash(new IllegalStateException("boom"));
		// Waits for both the report and the kill before checking either.
		TestUtil.waitFor(() -> stub.reports().size() == 1 && ShadowProcess.wasKilled(Process.myPid()));

		Map<String, String> report = stub.reports().get(0);
		assertEquals("CRASH", report.get("why"));
		assertEquals("No User Message", report.get("user_message"));
		// appended after the earlier entries, in the same JSON-line format
		String log = report.get("log");
		// The crash entry is found by its leading text, which requires LEVEL to be the first field
		// written.
		int crash = log.indexOf("{\"LEVEL\":\"CRASH\"");
		int before = log.indexOf("Entry before the crash");
		assertTrue(before >= 0 && before < crash);
		// One entry per line, so the entry runs to the next newline.
		JSONObject entry = new JSONObject(log.substring(crash, log.indexOf('\n', crash)));
		assertTrue(entry.getString("MESSAGE").startsWith("java.lang.IllegalStateException: boom\n\tat "));
		assertTrue(entry.getLong("TIMESTAMP") > 0);
		// The log file is gone once the crash has been handled.
		assertFalse(new File(c.getFilesDir(), "log").exists());
	}

	@Test
	public void crashWithoutServerStillEndsTheProcess() throws Exception {
		stub.stop();
		// An Error, not only an Exception, must take the same path.
		crash(new OutOfMemoryError("full"));
		TestUtil.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(new File(c.getFilesDir(), "log").exists());
	}

	private static void crash(Throwable t) {
		// getDefaultUncaughtExceptionHandler is null unless a handler was installed; the test
		// relies on the app having set one.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
	}
}
