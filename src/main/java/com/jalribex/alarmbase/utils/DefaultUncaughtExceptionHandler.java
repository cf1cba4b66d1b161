/*
 * Handles a crash by showing a toast on a helper thread and waiting so it can be seen. It then
 * appends the stack trace as one JSON line to the private "log" file. Another thread sends that
 * file as a crash report, deletes it and kills the process. If writing the log fails, the process
 * is killed at once without sending.
 */
package com.jalribex.alarmbase.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.jalribex.android.utils.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONObject;

public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	
	public DefaultUncaughtExceptionHandler(Context context) {
		this.context = context;
	}
	
	public void uncaughtException(Thread thread, final Throwable ex) {

		// The crashing thread may have no usable message loop, so the toast gets its own Looper on
		// a new thread.
		new Thread() {
			public void run() {
				try {
					Looper.prepare();
					Toast.makeText(context, "There was an unexpected crash. Sending an error report to the developer...", Toast.LENGTH_LONG).show();
					Looper.loop();
					Looper.myLooper().quit();
				} catch (Exception e) {
					Logger.e("Got an exception while showing the death toast", e);
				}
			}
		}.start();

		try {
			// be sure toast message has time to be displayed
			Thread.sleep(2500);
		} catch (InterruptedException e) {
		}

		try {

			final File log = new File(context.getFilesDir(), "log");

			// Append mode keeps earlier log lines, so the report includes them before the crash
			// entry.
			PrintWriter out = new PrintWriter(context.openFileOutput("log", Context.MODE_APPEND));

			StringWriter errors = new StringWriter();
			PrintWriter pw = new PrintWriter(errors);
			ex.printStackTrace(pw);
			String stacktraceAsString = errors.toString();
			pw.close();

			JSONObject jsonObj = new JSONObject();
			// One JSON object per line, holding level, full stack trace and epoch milliseconds.
			jsonObj.put("LEVEL", "CRASH").put("MESSAGE", stacktraceAsString).put("TIMESTAMP", new Date().getTime());

			out.println(jsonObj.toString());
			out.close();

			Logger.e("We had an unexpected crash", ex);

			// The process is killed only after the send returns and the log file is deleted.
			new Thread() {
				public void run() {
					Utils.sendDeveloperReportFile(context, log, "CRASH", "No User Message");
					log.delete();
					int pID = android.os.Process.myPid();
					android.os.Process.killProcess(pID);
				}
			}.start();

		} catch (Exception e) {
			Logger.e("Error handling UncaughtException - uncaught exception first, followed by error", ex);
			e.printStackTrace();
			// Fallback path: the process ends without a report.
			int pID = android.os.Process.myPid();
			android.os.Process.killProcess(pID);
		}
	}
}
