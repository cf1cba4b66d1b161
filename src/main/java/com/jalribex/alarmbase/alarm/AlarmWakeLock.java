/*
 * Holds one static partial CPU wake lock, created lazily and not reference-counted, so a single
 * releaseCpuLock() undoes any number of acquires.
 */
package com.jalribex.alarmbase.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.jalribex.alarmbase.app.AlarmApplication;

class AlarmWakeLock {
  
  private static PowerManager.WakeLock wakeLock;

  @SuppressLint("Wakelock")
  static void acquireCpuWakeLock(Context context) {
    if (wakeLock == null) {
      // Lazy initialization of wake lock.
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      String logTag = ((AlarmApplication) context.getApplicationContext()).getAppValues().getAppLogTag();
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
          | PowerManager.ON_AFTER_RELEASE, logTag);
      // Without reference counting, repeated acquires need only one release.
      wakeLock.setReferenceCounted(false);
    }

    wakeLock.acquire();
  }

  static void releaseCpuLock() {
    if (wakeLock != null) {
      wakeLock.release();
      // Dropping the reference makes the next acquire build a new lock.
      wakeLock = null;
    }
  }
}
