/*
 * Keeps one process-wide in-memory list of alarms loaded from AlarmsDb, and keeps that list, the
 * database and the system AlarmManager in step. Callers first get the shared instance through
 * createSingletonInstance, which loads on the calling thread, or through getInstanceAsync, which
 * loads on an AsyncTask and calls a listener when done. After that, getInstance loads on the
 * calling thread if the list is still null. Most operations have a public synchronous method, a
 * private underscore method that does the work, and an Async variant that runs the underscore
 * method after waiting on alarmsLock for the list. Enabling schedules an exact wake-up broadcast
 * keyed by the alarm id, and saves re-sort the list when sorting by time and refresh the alarm-set
 * notification.
 */
package com.jalribex.alarmbase.alarm.hide;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.alarm.AlarmList;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.AlarmOpResultListener;
import com.jalribex.alarmbase.background.OpAsyncTask;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.background.TaskResult;
import com.jalribex.alarmbase.db.AlarmsDb;
import com.jalribex.alarmbase.notification.MyNotificationManager;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAlarmManager {
	
	/**
	 * A change applied to the shared list through getAlarmsList(AlarmOp), which passes the field
	 * itself, so the change lands in the live list.
	 */
	private interface AlarmOp {
		public void run(AlarmList alarms);
	}
	
	/**
	 * Intent extra key that carries the alarm id on the broadcast scheduled by _enableAlarm.
	 */
	public static final String ALARM_ID_EXTRA = "alarm_id";
	public static final String FINISH_ACTIVITY_EXTRA = "finish_activity";

	/**
	 * Set only by createSingletonInstance, and every instance method uses it for settings, system
	 * services and pending intents, so that call has to come first.
	 */
	private Context context = null;
	
	/**
	 * Null until a load finishes, and set back to null when AlarmsDb returns no result;
	 * waitForAlarmList and the getInstance methods treat null as not loaded.
	 */
	private AlarmList alarms = null;
	/**
	 * Monitor for loads of the list: loaders call notifyAll on it after each read,
	 * waitForAlarmList blocks on it, and _initAlarms holds it while it reschedules.
	 */
	private Object alarmsLock = new Object();
	
	/**
	 * Cached sort preference, read lazily from MySettings the first time it is needed and replaced
	 * by changeSortType.
	 */
	private SortType sortType = null;
	
	/**
	 * Cleared by _initAlarms while its loop runs, so the per-alarm saves skip
	 * showNotificationIfNeeded; _initAlarms then shows the notification once at the end.
	 */
	private boolean canShowAlarmSetNotification = true;

	private MyAlarmManager() {
	}

	/**
	 * The action strings come from the application's app values, so the context's application must
	 * be an AlarmApplication or the cast throws.
	 */
	public static String getAlarmKilledAction(Context context) {
		return ((AlarmApplication)context.getApplicationContext()).getAppValues().getAlarmKilledAction();
	}
	
	public static String getAlarmAlertAction(Context context) {
		return ((AlarmApplication)context.getApplicationContext()).getAppValues().getAlarmAlertAction();
	}
	
	public static String getAlarmRestoredFromBackupAction(Context context) {
		return ((AlarmApplication)context.getApplicationContext()).getAppValues().getAlarmRestoredFromBackupAction();
	}
	
	/**
	 * Stores the context and reads the list on the calling thread, so when this returns the list
	 * is either loaded or null after a failed read.
	 */
	public static void createSingletonInstance(Context context) {
		Singleton.instance.context = context;
		Singleton.instance.getAlarmsSerially();
	}

	/**
	 * When the list is already loaded, the listener is called at once on the caller's thread.
	 * Otherwise the read runs on an AsyncTask and the listener is called from onPostExecute, with
	 * no progress dialog.
	 */
	public static void getInstanceAsync(Context context, AlarmManagerReadyListener listener) {
		if (Singleton.instance.sortType == null) {
			Singleton.instance.sortType = MySettings.getAlarmSortType(context.getApplicationContext());
		}
		
		if (Singleton.instance.alarms == null) {
			Singleton.instance.getAlarmsAsync(listener);
		} else {
			if (listener != null) {
				listener.onAlarmManagerReady(Singleton.instance);
			} else {
				Logger.e("Oh boy this is pretty bad...we should never be here.");
			}
		}
	}
	
	/**
	 * Works like the context overload, but hands the activity to the task so it can show a
	 * progress dialog while loading.
	 */
	public static void getInstanceAsync(BaseActivity activity, AlarmManagerReadyListener listener, boolean showProgressDialog) {
		if (Singleton.instance.sortType == null) {
			Singleton.instance.sortType = MySettings.getAlarmSortType(activity.getApplicationContext());
		}
		
		if (Singleton.instance.alarms == null) {
			Singleton.instance.getAlarmsAsync(activity, listener, showProgressDialog);
		} else {
			if (listener != null) {
				listener.onAlarmManagerReady(Singleton.instance);
			} else {
				Logger.e("Oh boy this is pretty bad...we should never be here.");
			}
		}
	}
	
	/**
	 * We should call createSingletonInstance or getInstanceAsync before ever using this
	 */
	public static MyAlarmManager getInstance() {
		// If the list is still null, this falls back to a blocking database read on the calling
		// thread.
		if (Singleton.instance.sortType == null) {
			Singleton.instance.sortType = MySettings.getAlarmSortType(Singleton.instance.context);
		}
		
		if (Singleton.instance.alarms == null) {
			Singleton.instance.getAlarmsSerially();
		}
		
		return Singleton.instance;
	}
	
	private void getAlarmsAsync(AlarmManagerReadyListener listener) {
		new GetAlarmsAsyncTask(this, listener, false).execute();
	}
	
	private void getAlarmsAsync(BaseActivity activity, AlarmManagerReadyListener listener, boolean showProgressDialog) {
		new GetAlarmsAsyncTask(activity, this, listener, showProgressDialog).execute();
	}
	
	/**
	 * Reads all alarms while holding alarmsLock, then wakes every thread in waitForAlarmList. The
	 * wake happens on both branches so waiters re-check, and after a null result they go back to
	 * waiting.
	 */
	private void getAlarmsSerially() {
		Logger.i("Going to db (serially) to get alarms");
		
		synchronized (alarmsLock) {
			Result<AlarmList> result = AlarmsDb.getAlarms();
			alarms = result.getResult();
			
			if (alarms == null) {
				alarmsLock.notifyAll();
			} else {
				// The sort type is read again here, so a freshly loaded list follows the stored
				// preference rather than the cached value.
				sortType = MySettings.getAlarmSortType(context);
				
				if (sortType.isSortByTimeType()) {
					sortAlarmsByTime();
				}
				
				alarmsLock.notifyAll();
			}
		}
	}
	
	/**
	 * Sorts the live list in place with AlarmInfo.compareByTime; Collections.sort is stable, so
	 * alarms with equal times keep their previous relative order.
	 */
	private void sortAlarmsByTime() {
		Comparator<AlarmInfo> c = new Comparator<AlarmInfo>() {

			@Override
			public int compare(AlarmInfo me, AlarmInfo other) {
				return me.compareByTime(other);
			}
		};

		Collections.sort(alarms, c);
	}
	
	/**
	 * Restores the user-defined order by comparing the sortOrder values that _setAlarmSortOrder
	 * writes.
	 */
	private void sortAlarmsBySortOrder() {
		Comparator<AlarmInfo> c = new Comparator<AlarmInfo>() {

			@Override
			public int compare(AlarmInfo me, AlarmInfo other) {
				return me.compareBySortOrder(other);
			}
		};
		
		Collections.sort(alarms, c);
	}
	
	/**
	 * Only time sorting is reapplied after a change; in default order a new alarm stays where it
	 * was appended until changeSortType runs.
	 */
	private void sortAlarmsIfNeeded() {
		if (sortType == null) {
			sortType = MySettings.getAlarmSortType(context);
		}
		
		if (sortType.isSortByTimeType()) {
			sortAlarmsByTime();
		}
	}
	
	public boolean isSortByDefault() {
		if (sortType == null) {
			sortType = MySettings.getAlarmSortType(context);
		}
		
		return sortType.isDefaultType();
	}
	
	public boolean isSortByTime() {
		if (sortType == null) {
			sortType = MySettings.getAlarmSortType(context);
		}
		
		return sortType.isSortByTimeType();
	}
	
	/**
	 * Saves the choice before applying it. A type that is neither default nor time is stored, but
	 * the list order is left unchanged.
	 */
	public void changeSortType(SortType sortType) {
		MySettings.setAlarmSortType(context, sortType);
		this.sortType = sortType;
		
		if (sortType.isSortByTimeType()) {
			sortAlarmsByTime();
		} else if (sortType.isDefaultType()) {
			sortAlarmsBySortOrder();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by a caller alter the shared state; it is
	 * null before loading or after a failed read.
	 */
	public AlarmList getAlarmsList() {
		return alarms;
	}
	
	/**
	 * Runs op against the live list and returns that list; every add, remove and clear on the list
	 * in this class goes through here.
	 */
	private AlarmList getAlarmsList(AlarmOp op) {
		op.run(alarms);
		return alarms;
	}
	
	/**
	 * If the list has not been loaded, getAlarmsList returns null and this call throws
	 * NullPointerException.
	 */
	public AlarmInfo getAlarm(long alarmId) {
		return getAlarmsList().getById(alarmId);
	}
	
	public boolean alarmExists(long alarmId) {
		return getAlarm(alarmId) != null;
	}
	
	public int getAlarmCount() {
		return getAlarmsList().size();
	}
	
	/**
	 * Blocks until a loader publishes a non-null list, waking at least every 30 seconds to check
	 * again. An interrupt is swallowed and the loop goes on, so this does not return while the
	 * list stays null.
	 */
	private void waitForAlarmList() {
		synchronized (alarmsLock) {
			while (alarms == null) {
				Logger.i("Waiting for alarms list");
				
				try {
					alarmsLock.wait(30000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Base for the background operations: doInBackground waits for the list and returns null. Each
	 * subclass here calls super first, so its operation only starts once the list exists.
	 */
	private abstract class AlarmOpAsyncTask<T> extends OpAsyncTask<T> {
		
		public AlarmOpAsyncTask(ProgressDialogFragment pd) {
			super(pd);
		}
		
		@Override
		protected Result<T> doInBackground(Void... p) {
			waitForAlarmList();
			return null;
		}
	}
	
	/**
	 * Runs _initAlarms in the background and reports its result through alarmsInitted, which runs
	 * on the UI thread from onPostExecute.
	 */
	public void initAlarmsAsync(final boolean displayToast, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {

			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _initAlarms(displayToast);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmsInitted(result);
				}
			}
		}.execute();
	}
	
	public void initAlarms(boolean displayToast) {
		_initAlarms(displayToast);
	}
	
	/**
	 * Registers each alarm with the system again: each one is cancelled first, enabled ones are
	 * rescheduled, and disabled ones only get a new time and are saved. It returns an error result
	 * only when the list is not loaded.
	 */
	private Result<Boolean> _initAlarms(boolean displayToast) {
		Result result;
		AlarmList alarms = getAlarmsList();
		
		if (alarms == null) {
			result = new TaskResult<>().setError("There was an error initting the alarms.");
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent intent;
			PendingIntent sender;
			
			canShowAlarmSetNotification = false;
			
			synchronized (alarmsLock) {
				// Iterates over a copy so that saves inside the loop can re-sort the live list
				// without reordering the sequence being walked.
				for (AlarmInfo alarm : new AlarmList(getAlarmsList())) {
					// An alarm that is going off right now is left alone, and so is its pending
					// broadcast.
					if (Utils.isAlarmGoingOff(alarm)) {
						Logger.w("Not touching alarm because it is going off");
						continue;
					}
					
					// The cancel intent has no id extra. PendingIntent matching ignores extras, so
					// it still matches the intent _enableAlarm registered with the same action and
					// request code.
					intent = new Intent(getAlarmAlertAction(context));
					sender = PendingIntent.getBroadcast(context, (int) alarm.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					am.cancel(sender);
					
					if (alarm.enabled) {
						Logger.i("Enabling Alarm " + alarm.id);
						_enableAlarm(alarm, displayToast);
					} else {
						alarm.setAlarmTime(context);
						_saveAlarm(alarm);
					}
				}
			}
			
			canShowAlarmSetNotification = true;
			showNotificationIfNeeded();
			
			result = new TaskResult<>();
		}
		
		return result;
	}
	
	public void addDefaultAlarmAsync(final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<AlarmInfo>(pd) {

			@Override
			protected Result<AlarmInfo> doInBackground(Void... p) {
				super.doInBackground(p);
				Logger.i("Adding default alarm");
				return _addAlarm(null);
			}
			
			@Override
			protected void onPostExecute(Result<AlarmInfo> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmAdded(result);
				}
			}
		}.execute();
	}
	
	public void addAlarmAsync(final JSONObject alarmVals, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<AlarmInfo>(pd) {

			@Override
			protected Result<AlarmInfo> doInBackground(Void... p) {
				super.doInBackground(p);
				Logger.i("Adding an alarm");
				return _addAlarm(alarmVals);
			}
			
			@Override
			protected void onPostExecute(Result<AlarmInfo> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmAdded(result);
				}
			}
		}.execute();
	}
	
	public Result<AlarmInfo> addDefaultAlarm() {
		return _addAlarm(null);
	}
	
	public Result<AlarmInfo> addAlarm(JSONObject alarmVals) {
		return _addAlarm(alarmVals);
	}
	
	/**
	 * Inserts the row first and appends to the live list only when the database succeeds, so a
	 * failed insert leaves the list untouched. addDefaultAlarm passes null for alarmVals. The new
	 * alarm is not scheduled here.
	 */
	private Result<AlarmInfo> _addAlarm(JSONObject alarmVals) {
		final AlarmInfo alarm = new AlarmInfo();
		
		Result<Boolean> result = AlarmsDb.createNewAlarm(context, alarm, alarmVals);
		
		if (result.isError()) {
			Logger.e("Got an error from AlarmsDb...returning null.");
			return new TaskResult<AlarmInfo>().setError(result.getMessage());
		} else {
			Logger.i("Added a new alarm.");
			
			StatsManager.sendAddAlarmStat(context);
			
			getAlarmsList(new AlarmOp() {
				@Override
				public void run(AlarmList alarms) {
					alarms.add(alarm);
					sortAlarmsIfNeeded();
				}
			});
			
			return new TaskResult<AlarmInfo>().setSuccess(alarm, result.getMessage());
		}
	}
	
	public void addAlarmsAsync(final JSONArray alarmsVals, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {

			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				Logger.i("Adding alarms");
				return _addAlarms(alarmsVals);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmsAdded(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> addAlarms(JSONArray alarmsVals) {
		return _addAlarms(alarmsVals);
	}
	
	/**
	 * Creates one empty AlarmInfo per JSON entry and lets AlarmsDb fill and insert them together;
	 * an array of 3 entries gives 3 alarms, appended in one list operation after a successful
	 * insert.
	 */
	private Result<Boolean> _addAlarms(JSONArray alarmsVals) {
		final AlarmList alarms = new AlarmList();
		
		for (int i=0; i<alarmsVals.length(); i++) {
			alarms.add(new AlarmInfo());
		}
		
		Result<Boolean> result = AlarmsDb.createNewAlarms(context, alarms, alarmsVals);
		
		if (result.isError()) {
			Logger.e("Got an error from AlarmsDb...returning null.");
		} else {
			Logger.i("Added new alarms.");
			
			StatsManager.sendAddAlarmsStat(context);
			
			getAlarmsList(new AlarmOp() {
				@Override
				public void run(AlarmList alarmList) {
					alarmList.addAll(alarms);
					sortAlarmsIfNeeded();
				}
			});
		}
		
		return result;
	}
	
	public void copyAlarmsAsync(final AlarmList alarmsToCopy, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {

			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				Logger.i("Copying alarms");
				return _copyAlarms(alarmsToCopy);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmsCopied(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> copyAlarms(AlarmList alarmsToCopy) {
		return _copyAlarms(alarmsToCopy);
	}
	
	/**
	 * Turns each source alarm into JSON and adds it as a new alarm. An alarm whose conversion
	 * throws is logged and skipped, so there can be fewer copies than sources.
	 */
	private Result<Boolean> _copyAlarms(AlarmList alarmsToCopy) {
		JSONArray alarmsVals = new JSONArray();
		
		for (AlarmInfo alarm : alarmsToCopy) {
			try {
				alarmsVals.put(alarm.getAlarmJson());
			} catch (Exception e) {
				Logger.e("Error converting alarm to copy into json vals", e);
			}
		}
		
		Result<Boolean> result = _addAlarms(alarmsVals);
		// Adding schedules nothing, so copies of enabled alarms are scheduled here
		if (result.isSuccess()) {
			_initAlarms(false);
		}
		return result;
	}
	
	/**
	 * An unknown id is reported at once on the caller's thread with a false result, and no task is
	 * started.
	 */
	public void deleteAlarmAsync(long alarmId, AlarmOpResultListener listener, ProgressDialogFragment pd) {
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			if (listener != null) {
				listener.alarmDeleted(new TaskResult<Boolean>(false));
			}
		} else {
			deleteAlarmAsync(alarm, listener, pd);
		}
	}
	
	public void deleteAlarmAsync(final AlarmInfo alarm, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {

			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _deleteAlarm(alarm);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmDeleted(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> deleteAlarm(long alarmId) {
		Result<Boolean> result;
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			result = new TaskResult<>(false);
		} else {
			result = deleteAlarm(alarm);
		}
		
		return result;
	}
	
	public Result<Boolean> deleteAlarm(final AlarmInfo alarm) {
		return _deleteAlarm(alarm);
	}
	
	/**
	 * An alarm that is going off is refused with a false result. Otherwise an enabled alarm is
	 * disabled first, so its broadcast is cancelled before the row goes, and the live list loses
	 * it only after the database delete succeeds.
	 */
	private Result<Boolean> _deleteAlarm(final AlarmInfo alarm) {
		Result<Boolean> result;

		if (Utils.isAlarmGoingOff(alarm)) {
			result = new TaskResult<>(false);
		} else {
			if (alarm.enabled) {
				_disableAlarm(alarm);
			}

			result = AlarmsDb.deleteAlarm(alarm);
			
			if (result.isError()) {
				Logger.e("There was an error deleting the alarm.");
			} else {
				StatsManager.sendDeleteAlarmStat(context);
				
				getAlarmsList(new AlarmOp() {
					@Override
					public void run(AlarmList alarms) {
						alarms.remove(alarm);
					}
				});
			}
		}
		
		return result;
	}
	
	public void deleteAlarmsAsync(final AlarmList alarms, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _deleteAlarms(alarms);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmsDeleted(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> deleteAlarms(AlarmList alarms) {
		return _deleteAlarms(alarms);
	}
	
	/**
	 * The alarm that is going off is removed from the caller's own list, so this call changes that
	 * list, and that alarm is neither disabled nor deleted.
	 */
	private Result<Boolean> _deleteAlarms(final AlarmList alarms) {
		if (AlarmGoneOffService.isAlarmGoingOff()) {
			AlarmInfo goingOffAlarm = AlarmGoneOffService.getGoingOffAlarm();
			alarms.remove(goingOffAlarm);
		}
		
		// Disabling saves the alarms and cancels their broadcasts before the rows are deleted.
		_disableAlarms(alarms);
		Result<Boolean> result = AlarmsDb.deleteAlarms(alarms);
		
		if (result.isError()) {
			Logger.e("There was an error deleting the alarms.");
		} else {
			StatsManager.sendDeleteAlarmsStat(context);
			
			getAlarmsList(new AlarmOp() {
				@Override
				public void run(AlarmList alarmsList) {
					alarmsList.remove(alarms);
				}
			});
		}
		
		return result;
	}
	
	public boolean clearAlarms() {
		return _clearAlarms();
	}
	
	/**
	 * Disables and deletes every alarm in the live list, and empties the list only when the delete
	 * succeeds; it returns false on a database error.
	 */
	private boolean _clearAlarms() {
		boolean result = true;
		_disableAlarms(getAlarmsList());
		Result<Boolean> dbResult = AlarmsDb.deleteAlarms(getAlarmsList());
		
		if (dbResult.isError()) {
			Logger.e("There was an error clearing the alarms.");
			result = false;
		} else {
			StatsManager.sendDeleteAlarmsStat(context);
				
			getAlarmsList(new AlarmOp() {
				@Override
				public void run(AlarmList alarms) {
					alarms.clear();
				}
			});
		}
		
		return result;
	}
	
	public void saveAlarmAsync(final AlarmInfo alarm, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {

			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _saveAlarm(alarm);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmSaved(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> saveAlarm(final AlarmInfo alarm) {
		return _saveAlarm(alarm);
	}
	
	/**
	 * An alarm that is going off is refused. Otherwise the save result is returned as it is, and
	 * the list is re-sorted and the notification refreshed whatever that result was, unless
	 * _initAlarms has held the notification back.
	 */
	private Result<Boolean> _saveAlarm(final AlarmInfo alarm) {
		Result<Boolean> result;
		
		if (Utils.isAlarmGoingOff(alarm)) {
			result = new TaskResult<>(false, "Cannot edit an alarm that is going off.");
		} else {
			result = AlarmsDb.saveAlarm(alarm);
			
			sortAlarmsIfNeeded();
			
			if (canShowAlarmSetNotification) {
				showNotificationIfNeeded();
			}
		}
		
		return result;
	}
	
	public void saveAlarmsAsync(final AlarmList alarms, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _saveAlarms(alarms);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmSaved(result);
				}
			}
		}.execute();
	}
	
	/**
	 * Takes the alarm that is going off out of the caller's list before saving. saveAlarmsAsync
	 * and _disableAlarms call _saveAlarms directly and do not take this step.
	 */
	public Result<Boolean> saveAlarms(AlarmList alarms) {
		if (AlarmGoneOffService.isAlarmGoingOff()) {
			AlarmInfo goingOffAlarm = AlarmGoneOffService.getGoingOffAlarm();
			alarms.remove(goingOffAlarm);
		}
		
		return _saveAlarms(alarms);
	}
	
	private Result<Boolean> _saveAlarms(AlarmList alarms) {
		Result<Boolean> result = AlarmsDb.saveAlarms(alarms);
		
		sortAlarmsIfNeeded();
		
		if (canShowAlarmSetNotification) {
			showNotificationIfNeeded();
		}
		
		return result;
	}
	
	/**
	 * Applies the rename in the database, then reloads the whole list on the calling thread, which
	 * replaces the live list.
	 */
	public void onPlaylistNameChanged(String oldName, String newName) {
		AlarmsDb.playlistNameChanged(oldName, newName);
		getAlarmsSerially();
	}
	
	/**
	 * An unknown id is reported at once with a false result, and no task is started.
	 */
	public void enableAlarmAsync(long alarmId, boolean displayToast, AlarmOpResultListener listener, ProgressDialogFragment pd) {
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			if (listener != null) {
				listener.alarmEnabled(new TaskResult<>(false));
			}
		} else {
			enableAlarmAsync(alarm, displayToast, listener, pd);
		}
	}
	
	public void enableAlarmAsync(final AlarmInfo alarm, final boolean displayToast, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _enableAlarm(alarm, displayToast);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmEnabled(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> enableAlarm(long alarmId, boolean displayToast) {
		Result<Boolean> result;
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			result = new TaskResult<>(false);
		} else {
			result = enableAlarm(alarm, displayToast);
		}
		
		return result;
	}
	
	public Result<Boolean> enableAlarm(AlarmInfo alarm, boolean displayToast) {
		return _enableAlarm(alarm, displayToast);
	}
	
	@SuppressLint("NewApi") 
	private Result<Boolean> _enableAlarm(final AlarmInfo alarm, final boolean displayToast) {
		Result<Boolean> result;
		
		if (Utils.isAlarmGoingOff(alarm)) {
			result = new TaskResult<>(false, "Cannot edit an alarm that is going off.");
		} else {
			alarm.enabled = true;
			alarm.setAlarmTime(context);
			saveAlarm(alarm);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Logger.i("Set alarm ID = " + alarm.id + " at Time " +
					 Utils.getDateTimeFromMillis(Calendar.getInstance().getTimeInMillis(), context) +
					" to go off at Time " + Utils.getDateTimeFromMillis(alarm.time, context));

			// This can run on a background thread, so the toast is posted to the main looper,
			// because Toast needs a thread with a Looper.
			if (displayToast) {
				try {
					Runnable toaster = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Alarm will go off in " + Utils.getTimeUntilAlarm(alarm.time), Toast.LENGTH_SHORT).show();
						}
					};
					
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(toaster);
				} catch (Exception e) {
					Logger.e("Got an error trying to display the toast. Most likely because we didn't pass in an Activity", e);
				}
			}

			Intent intent = new Intent(getAlarmAlertAction(context));
			intent.putExtra(ALARM_ID_EXTRA, alarm.id);
			PendingIntent sender = PendingIntent.getBroadcast(context, (int) alarm.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// From KitKat on, set is inexact and the system may batch and delay it, so setExact is
			// used there to fire at alarm.time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, alarm.time, sender);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, alarm.time, sender);
			}
			
			result = new TaskResult<>(true);
		}
		
		return result;
	}
	
	public void disableAlarmAsync(long alarmId, AlarmOpResultListener listener, ProgressDialogFragment pd) {
		AlarmInfo alarm = getAlarm(alarmId);
	
		if (alarm == null) {
			if (listener != null) {
				listener.alarmDisabled(new TaskResult<>(false));
			}
		} else {
			disableAlarmAsync(alarm, listener, pd);
		}
	}
	
	public void disableAlarmAsync(final AlarmInfo alarm, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _disableAlarm(alarm);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmDisabled(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> disableAlarm(long alarmId) {
		Result<Boolean> result;
		AlarmInfo alarm = getAlarm(alarmId);
	
		if (alarm == null) {
			result = new TaskResult<>(false);
		} else {
			result = disableAlarm(alarm);
		}
		
		return result;
	}
	
	public Result<Boolean> disableAlarm(AlarmInfo alarm) {
		return _disableAlarm(alarm);
	}
	
	/**
	 * Saves the disabled state before cancelling. The cancel intent has no id extra, which
	 * PendingIntent matching ignores, so it still finds the registered broadcast.
	 */
	private Result<Boolean> _disableAlarm(AlarmInfo alarm) {
		Result<Boolean> result;
		
		if (Utils.isAlarmGoingOff(alarm)) {
			result = new TaskResult<>(false, "Cannot edit an alarm that is going off.");
		} else {
			alarm.enabled = false;
			saveAlarm(alarm);

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent intent = new Intent(getAlarmAlertAction(context));
			PendingIntent sender = PendingIntent.getBroadcast(context, (int) alarm.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			am.cancel(sender);
			
			Logger.i("Alarm ID" + alarm.id + "  has been canceled");
			
			result = new TaskResult<>(true);
		}
		
		return result;
	}
	
	public void disableAlarmsAsync(final AlarmList alarms, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _disableAlarms(alarms);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmDisabled(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> disableAlarms(AlarmList alarms) {
		return _disableAlarms(alarms);
	}
	
	/**
	 * Alarms that are going off are skipped but still passed to _saveAlarms with their state
	 * unchanged. The returned result is always true, whatever _saveAlarms returns.
	 */
	private Result<Boolean> _disableAlarms(AlarmList alarms) {
		AlarmManager am;
		PendingIntent sender;
		
		for (AlarmInfo alarm : alarms) {
			if (!Utils.isAlarmGoingOff(alarm)) {
				alarm.enabled = false;
				am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				Intent intent = new Intent(getAlarmAlertAction(context));
				sender = PendingIntent.getBroadcast(context, (int) alarm.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				am.cancel(sender);
				
				Logger.i("Alarm ID" + alarm.id + "  has been canceled");
			}
		}

		_saveAlarms(alarms);
		
		return new TaskResult<>(true);
	}
	
	public void finishAlarmAsync(long alarmId, AlarmOpResultListener listener, ProgressDialogFragment pd) {
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			if (listener != null) {
				listener.alarmFinished(new TaskResult<>(false));
			}
		} else {
			finishAlarmAsync(alarm, listener, pd);
		}
	}
	
	public void finishAlarmAsync(final AlarmInfo alarm, final AlarmOpResultListener listener, ProgressDialogFragment pd) {
		new AlarmOpAsyncTask<Boolean>(pd) {
			
			@Override
			protected Result<Boolean> doInBackground(Void... p) {
				super.doInBackground(p);
				return _finishAlarm(alarm);
			}
			
			@Override
			protected void onPostExecute(Result<Boolean> result) {
				super.onPostExecute(result);
				
				if (listener != null) {
					listener.alarmFinished(result);
				}
			}
		}.execute();
	}
	
	public Result<Boolean> finishAlarm(long alarmId) {
		Result<Boolean> result;
		AlarmInfo alarm = getAlarm(alarmId);
		
		if (alarm == null) {
			result = new TaskResult<>(false);
		} else {
			result = finishAlarm(alarm);
		}
		
		return result;
	}
	
	public Result<Boolean> finishAlarm(AlarmInfo alarm) {
		return _finishAlarm(alarm);
	}
	
	/**
	 * Handles an alarm after it has fired: a one-time alarm is disabled, and a repeating one is
	 * enabled again, which computes its next time. It is refused while the alarm is still going
	 * off.
	 */
	private Result<Boolean> _finishAlarm(AlarmInfo alarm) {
		Result<Boolean> result;
		
		if (Utils.isAlarmGoingOff(alarm)) {
			result = new TaskResult<>(false);
		} else {
			if (!alarm.isRepeating()) {
				_disableAlarm(alarm);
				Logger.i("Alarm ID" + alarm.id + "  has been finished");
			} else {
				_enableAlarm(alarm, false);
				Logger.i("Alarm ID" + alarm.id + "  is set to repeat so we are enabling it again");
			}
		
			result = new TaskResult<>(true);
		}
		
		return result;
	}
	
	/**
	 * Runs on a plain thread that gives no result back; any exception is only logged.
	 */
	public void setAlarmOrderAsync() {
		new Thread() {

			@Override
			public void run() {
				try {
					_setAlarmSortOrder();
				} catch (Exception e) {
					Logger.e("Couldn't set the new alarm order async", e);
				}
			}
		}.start();
	}
	
	public boolean setAlarmSortOrder() {
		return _setAlarmSortOrder();
	}
	
	/**
	 * Writes each alarm's current list position as its sort order: ids [7, 3] give the pairs (7,0)
	 * and (3,1). The in-memory sortOrder fields are updated after the database call whatever it
	 * returns, and the returned value reflects only the database.
	 */
	private boolean _setAlarmSortOrder() {
		boolean result = true;
		ArrayList<AlarmsDb.AlarmSortOrder> newSortOrder = new ArrayList<>(getAlarmsList().size());
		
		for (int i=0; i<getAlarmsList().size(); i++) {
			newSortOrder.add(i, new AlarmsDb.AlarmSortOrder(getAlarmsList().get(i).id, i));
		}
		
		result = AlarmsDb.setNewSortOrder(newSortOrder).isSuccess();

		for (int i=0; i<getAlarmsList().size(); i++) {
			getAlarmsList().get(i).sortOrder = i;
		}

		return result;
	}
	
	/**
	 * Wraps the stored sort preference as an int; only TYPE_DEFAULT and TYPE_TIME have a meaning
	 * in this class.
	 */
	public static class SortType {
		public int type = TYPE_DEFAULT;
		
		public static final int TYPE_DEFAULT = 0;
		public static final int TYPE_TIME = 1;
		
		public SortType() {
		}
		
		/**
		 * A negative value falls back to default, so -1 becomes 0. Other values are kept, so 5 is
		 * neither default nor time.
		 */
		public SortType(int type) {
			if (type < 0) {
				this.type = TYPE_DEFAULT;
			} else {
				this.type = type;
			}
		}
		
		public boolean isDefaultType() {
			return type == TYPE_DEFAULT;
		}
		
		public boolean isSortByTimeType() {
			return type == TYPE_TIME;
		}
	}
	
	/**
	 * Shows a notification for the next enabled alarm when the setting allows it, and dismisses it
	 * otherwise, which includes the case where no alarm is enabled.
	 */
	public void showNotificationIfNeeded() {
		if (MySettings.getShouldShowAlarmSetNotification(context)) {
			AlarmInfo nextEnabledAlarm = getAlarmsList().getNextEnabledAlarm();
			showNotificationIfNeeded(nextEnabledAlarm);
		} else {
			MyNotificationManager.AlarmSetNotification.dismissNotification(context);
		}
	}
	
	private void showNotificationIfNeeded(AlarmInfo nextEnabledAlarm) {
		if (nextEnabledAlarm != null && MySettings.getShouldShowAlarmSetNotification(context)) {
			MyNotificationManager.AlarmSetNotification.createNotification(context, nextEnabledAlarm);
		} else {
			MyNotificationManager.AlarmSetNotification.dismissNotification(context);
		}
	}
	
	/**
	 * The Singleton class that holds the AlarmManager instance
	 */
	private static class Singleton {
		/**
		 * Created once, by class initialisation, the first time Singleton is accessed; its fields
		 * stay empty until createSingletonInstance or a load fills them.
		 */
		private static MyAlarmManager instance = new MyAlarmManager();
	}
	
	/**
	 * The listener for the interface to get the AlarmManager instance
	 */
	public static interface AlarmManagerReadyListener {
		/**
		 * The AlarmManager instance has been initialized and is ready to be used
		 * 
		 * @param myAlarmManager the AlarmManager instance
		 */
		public void onAlarmManagerReady(MyAlarmManager myAlarmManager);
	}
	
	/**
	 * The AsyncTask to be used when getting the alarms from the database
	 */
	private static class GetAlarmsAsyncTask
			extends AsyncTask<Void, Void, Void> {
		
		private boolean showProgressDialog = false;
		private ProgressDialogFragment pd = null;
		
		private MyAlarmManager manager;
		private AlarmManagerReadyListener listener;
		
		/**
		 * Held weakly so the task does not keep the activity alive. It is null with the
		 * constructor that takes no activity, which getAlarmsAsync only uses with
		 * showProgressDialog false.
		 */
		private WeakReference<BaseActivity> activity;
		
		public GetAlarmsAsyncTask(MyAlarmManager manager, AlarmManagerReadyListener listener, boolean showProgressDialog) {
			this.manager = manager;
			this.listener = listener;
			
			this.showProgressDialog = showProgressDialog;
		}
		
		public GetAlarmsAsyncTask(BaseActivity activity, MyAlarmManager manager, AlarmManagerReadyListener listener, boolean showProgressDialog) {
			this.activity = new WeakReference<>(activity);
			
			this.manager = manager;
			this.listener = listener;
			
			this.showProgressDialog = showProgressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			// If the dialog cannot be shown, for example because the activity reference has been
			// cleared, the error is ignored and loading goes on without it.
			if (showProgressDialog) {
				try {
					pd = ProgressDialogFragment.show(activity.get().getSupportFragmentManager(),
													 "Getting Alarms",
													 "Please wait...");
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		protected final Void doInBackground(Void... p) {
			Logger.i("Going to db (async) to get alarms");
			
			// Does the same read as getAlarmsSerially, run on the task's background thread and
			// writing the manager's fields directly.
			synchronized (manager.alarmsLock) {
				manager.alarms = AlarmsDb.getAlarms().getResult();
				
				if (manager.alarms == null) {
					manager.alarmsLock.notifyAll();
				} else {
					manager.sortType = MySettings.getAlarmSortType(manager.context);
					
					if (manager.sortType.isSortByTimeType()) {
						manager.sortAlarmsByTime();
					}
					
					manager.alarmsLock.notifyAll();
				}
			}
			
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void v) {
			// The listener gets the manager even when the read left the list null, so it has to
			// check getAlarmsList before using it.
			if (listener != null) {
				listener.onAlarmManagerReady(manager);
			}
			
			closeProgressDialog();
		}
		
		@Override
		protected void onCancelled() {
			// Closes the dialog when the task is cancelled too, since onPostExecute then never
			// runs.
			closeProgressDialog();
		}
		
		/**
		 * A dismiss error, for example after the activity is gone, is ignored; pd is then cleared
		 * so a second call does nothing.
		 */
		private final void closeProgressDialog() {
			if (pd != null) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
				
				pd = null;
			}
		}
	}
}
