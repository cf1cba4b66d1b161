package com.jalribex.alarmbase.app;

import android.app.Application;

import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.db.DbHelper;
import com.jalribex.alarmbase.duration.MyDurationManager;
import com.jalribex.alarmbase.playlists.PlaylistManager;
import com.jalribex.alarmbase.settings.AbsAppValues;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.utils.DefaultUncaughtExceptionHandler;
import com.jalribex.android.utils.Logger;

public abstract class AlarmApplication extends Application {
	
	/**
	 * When true, analytics tracking is skipped, billing debug logging is on, and the logger runs
	 * in debug mode.
	 */
	public static boolean DEBUG = true;
	public static boolean DEBUG_LOGS = false;
	
	public static String LIBRARY_VERSION = "13";

	/**
	 * null means not yet known. BaseActivity queries billing only while this is null, and it
	 * caches only a successful answer here for the life of the process.
	 */
	private Boolean shouldShowAds = null; 
	
	/**
	 * getAppValues is called first thing, so subclasses must be able to return it before any of
	 * their own setup that runs after super.onCreate.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// init the logger
		Logger.init(getApplicationContext(), getAppValues().getAppLogTag(), DEBUG);
				
		// set the default exception handler
		Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(getApplicationContext()));
		
		// init the user db helper singleton
		DbHelper.initInstance(getApplicationContext());
		
		// init the alarm singleton
		MyAlarmManager.createSingletonInstance(getApplicationContext());
		MyAlarmManager.getInstance().showNotificationIfNeeded();

		// init the my settings class
		MySettings.initPrefs(getApplicationContext());
		
		// init the duration manager
		MyDurationManager.initInstance(getApplicationContext());
		
		// init the playlist manager
		PlaylistManager.createSingletonInstance(getApplicationContext());

		// clear the backup/restore in progress flags in MySettings
		MySettings.clearBackupRestoreInProgressFlags(getApplicationContext());
	}

	public Boolean shouldShowAds() {
		return shouldShowAds;
	}

	public void setShouldShowAds(Boolean shouldShowAds) {
		this.shouldShowAds = shouldShowAds;
	}

	public abstract AbsAppValues getAppValues();
	
}
