package com.jalribex.alarmbase.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Semaphore;

/**
 * The shared database together with the one mutex permit its holder took. release gives the
 * permit back once; later calls do nothing. The database itself is never closed.
 */
public final class DbWrapper {
	private final SQLiteDatabase db;
	private final Semaphore mutex;
	private boolean released = false;

	DbWrapper(SQLiteDatabase db, Semaphore mutex) {
		this.db = db;
		this.mutex = mutex;
	}

	public SQLiteDatabase get() {
		return db;
	}

	public synchronized void release() {
		if (!released) {
			released = true;
			mutex.release();
		}
	}
}
