/*
 * Caches the alarm durations read from AlarmDurationsDb in memory and keeps that list in step with
 * every database add or delete. A single instance, created on first use, is reached through
 * getInstance, which stores the context weakly and reloads the list from the database on every
 * call. initInstance runs the database default check on a new thread and then reloads. Each
 * mutation writes to the database first and changes the cached list only when the write succeeds.
 * Single adds and deletes also send a stats event.
 */
package com.jalribex.alarmbase.duration;

import android.content.Context;

import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.db.AlarmDurationsDb;
import com.jalribex.alarmbase.db.DbResult;
import com.jalribex.android.utils.Logger;

import java.lang.ref.WeakReference;

public class MyDurationManager {
	/**
	 * Held weakly so the singleton does not keep an activity alive; it is used only for the stats
	 * calls, and get() can return null once the context is collected.
	 */
	private WeakReference<Context> context = null;
	private AlarmDurationList durations = null;
	
	
	/**
	 * The JVM initializes this holder class on its first access, which yields exactly one instance
	 * without explicit locking.
	 */
	private static class Singleton {
		private static MyDurationManager instance = new MyDurationManager();
	}
	private MyDurationManager() {}
	private void setContext(Context _context) {
		context = new WeakReference<Context>(_context);
	}
	
	
	public static void initInstance(final Context context) {
		new Thread() {
			public void run() {
				// Runs off the calling thread; getInstance reads the list once, and checkDefaults
				// reads it again after the defaults are ensured.
				MyDurationManager.getInstance(context).checkDefaults();
			} 
		}.start();
	}
	private void checkDefaults() {
		AlarmDurationsDb.checkDefaults();
		// Reloaded after the check so the cached list includes any defaults.
		durations = AlarmDurationsDb.getDurations(true).getResult();
	}
	
	
	public static MyDurationManager getInstance(Context context) {
		Singleton.instance.setContext(context);
		// Every call replaces the cached list with a fresh database read.
		Singleton.instance.durations = AlarmDurationsDb.getDurations(true).getResult();
		return Singleton.instance;
	}
	

	public AlarmDurationList getAlarmDurationsList() {
		// Reloads lazily if no read has stored a list yet.
		if (durations == null) {
			durations = AlarmDurationsDb.getDurations(true).getResult();
		}
		return durations;
	}
	public AlarmDurationList getNonProtectedAlarmDurationsList() {
		// A new list on each call, so callers can change it without touching the cache.
		AlarmDurationList temp = new AlarmDurationList();
		for (AlarmDurationInfo duration : getAlarmDurationsList()) {
			if (!duration.isProtected) temp.add(duration);
		}
		return temp;
	}
	
	
	public boolean addDuration(AlarmDurationInfo duration) {
		boolean succeeded = false;
		DbResult<Boolean> result = AlarmDurationsDb.addDuration(duration.durationMs);
		if (result.isSuccess()) {
			Logger.i("Added duration " + duration.durationPretty);
			// The cache is updated only after the database reports success.
			getAlarmDurationsList().add(duration);
			StatsManager.sendAddCustomAlarmDurationStat(context.get(), duration.durationPretty);
			succeeded = true;
		} else {
			Logger.w("Couldn't add duration " + duration.durationPretty);
			succeeded = false;
		}
		return succeeded;
	}


	public boolean addDurations(AlarmDurationList _durations) {
		boolean succeeded = false;
		DbResult<Boolean> result = AlarmDurationsDb.addDurations(_durations);
		if (result.isSuccess()) {
			Logger.i("Added multiple durations");
			// Every item is appended to the cache only after the whole batch succeeds in the
			// database.
			getAlarmDurationsList().addAll(_durations);
			succeeded = true;
		} else {
			Logger.w("Couldn't add multiple durations");
			succeeded = false;
		}
		return succeeded;
	}


	public boolean deleteDuration(AlarmDurationInfo duration) {
		boolean succeeded = false;
		DbResult<Boolean> result = AlarmDurationsDb.deleteDuration(duration);
		if (result.isSuccess()) {
			Logger.i("Deleted duration " + duration.durationPretty);
			getAlarmDurationsList().remove(duration);
			StatsManager.sendDeleteCustomAlarmDurationStat(context.get(), duration.durationPretty);
			succeeded = true;
		} else {
			Logger.w("Couldn't delete duration " + duration.durationPretty);
			succeeded = false;
		}
		return succeeded;
	}


	public boolean deleteDurations(AlarmDurationList _durations) {
		boolean succeeded = false;
		DbResult<Boolean> result = AlarmDurationsDb.deleteDurations(_durations);
		if (result.isSuccess()) {
			Logger.i("Deleted multiple durations");
			for (AlarmDurationInfo duration : _durations) {
				// Each deleted item is removed from the cache one at a time after the batch
				// succeeds.
				getAlarmDurationsList().remove(duration);
			}
			succeeded = true;
		} else {
			Logger.w("Couldn't delete multiple durations");
			succeeded = false;
		}
		return succeeded;
	}
}
