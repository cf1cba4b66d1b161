package com.jalribex.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Static logger. Every entry goes to android.util.Log with the tag. Errors and warnings (and info
 * entries in debug mode) are also appended to the app-private file "log", one JSON object per line
 * {"LEVEL","MESSAGE","TIMESTAMP"}, the same format the crash handler writes and the developer
 * report sends. Safe to call from any thread, before init, and it never throws.
 */
public final class Logger {

	private static final String LOG_FILE = "log";

	/**
	 * When the file grows past this size, only its newest half is kept.
	 */
	private static final int MAX_LOG_SIZE = 256 * 1024;

	private static volatile String tag = "Logger";
	private static volatile boolean debug = false;
	private static volatile Context context = null;

	private static final Object fileLock = new Object();

	private Logger() {
	}

	public static void init(Context ctx, String logTag, boolean debugMode) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		if (logTag != null) {
			tag = logTag;
		}
		debug = debugMode;
	}

	/**
	 * Logs the calling class and method.
	 */
	public static void i() {
		String msg;
		try {
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			msg = caller.getClassName() + "." + caller.getMethodName() + "()";
		} catch (Exception e) {
			msg = "i()";
		}
		i(msg);
	}

	public static void i(String msg) {
		try {
			Log.i(tag, String.valueOf(msg));
			if (debug) {
				writeToFile("INFO", String.valueOf(msg));
			}
		} catch (Throwable ignored) {
		}
	}

	public static void w(String msg) {
		w(msg, null);
	}

	public static void w(String msg, Throwable t) {
		try {
			Log.w(tag, String.valueOf(msg), t);
			writeToFile("WARN", withStackTrace(msg, t));
		} catch (Throwable ignored) {
		}
	}

	public static void e(String msg) {
		e(msg, null);
	}

	public static void e(String msg, Throwable t) {
		try {
			Log.e(tag, String.valueOf(msg), t);
			writeToFile("ERROR", withStackTrace(msg, t));
		} catch (Throwable ignored) {
		}
	}

	private static String withStackTrace(String msg, Throwable t) {
		if (t == null) {
			return String.valueOf(msg);
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		return msg + "\n" + sw.toString();
	}

	/**
	 * Does nothing before init. Failures are swallowed.
	 */
	private static void writeToFile(String level, String msg) {
		Context ctx = context;
		if (ctx == null) {
			return;
		}
		synchronized (fileLock) {
			try {
				JSONObject json = new JSONObject();
				json.put("LEVEL", level).put("MESSAGE", msg).put("TIMESTAMP", System.currentTimeMillis());

				trimIfNeeded(new File(ctx.getFilesDir(), LOG_FILE));

				PrintWriter out = new PrintWriter(ctx.openFileOutput(LOG_FILE, Context.MODE_APPEND));
				out.println(json.toString());
				out.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Keeps the newest half of an oversized file, starting at a line boundary.
	 */
	private static void trimIfNeeded(File file) throws Exception {
		long length = file.length();
		if (length <= MAX_LOG_SIZE) {
			return;
		}
		int keep = MAX_LOG_SIZE / 2;
		byte[] tail = new byte[keep];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(length - keep);
			in.readFully(tail);
		} finally {
			in.close();
		}
		int start = 0;
		while (start < keep && tail[start] != '\n') {
			start++;
		}
		start++;
		FileOutputStream out = new FileOutputStream(file, false);
		try {
			if (start < keep) {
				out.write(tail, start, keep - start);
			}
		} finally {
			out.close();
		}
	}
}
