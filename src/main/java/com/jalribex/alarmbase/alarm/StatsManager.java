/*
 * Sends app usage events to Google Analytics through EasyTracker. Each public method fixes a
 * category and an action name, and sometimes a label, then passes them to sendStatEvent.
 * sendStatEvent drops every event in DEBUG builds or when the context is null. Every call passes
 * null as the event value.
 */
package com.jalribex.alarmbase.alarm;

import android.content.Context;

import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.android.utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class StatsManager {
  
  /**
   * Category names group the events in the analytics reports; the action names are passed inline
   * by each method.
   */
  private static final String PREFERENCE_EVENT_CATEGORY = "preference";
  private static final String ALARM_EVENT_CATEGORY = "alarm";
  private static final String PLAYLIST_EVENT_CATEGORY = "playlist";
  private static final String DURATION_EVENT_CATEGORY = "duration";
  private static final String UI_EVENT_CATEGORY = "ui";
  private static final String MULTISELECT_EVENT_CATEGORY = "multiselect";
  private static final String BACKUP_EVENT_CATEGORY = "backup";
  private static final String RATING_EVENT_CATEGORY = "rating";
  
  /**
   * Public so callers can pass it as the action to sendSelectMultipleActionStat.
   */
  public static final String MULTISELECT_ACTION_DELETE = "delete_selected";
  
  // ****** Alarm stats ******
  public static void sendAlarmWentOffStat(Context context, String duration) {
    // The label carries the duration, e.g. duration "1h" gives label "For 1h".
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarm_went_off", "For " + duration, null);
  }
  
  public static void sendAddAlarmStat(Context context) {
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarm_added", null, null);
  }
  
  /**
   * Bulk adds use their own action name, so they are counted apart from single adds.
   */
  public static void sendAddAlarmsStat(Context context) {
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarms_added", null, null);
  }
  
  public static void sendCopyAlarmsStat(Context context) {
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarms_copied", null, null);
  }
  
  public static void sendDeleteAlarmStat(Context context) {
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarm_deleted", null, null);
  }
  
  public static void sendDeleteAlarmsStat(Context context) {
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarms_deleted", null, null);
  }
  
  public static void sendEditAlarmDurationStat(Context context, String startDuration, String endDuration) {
    // The label records both durations, e.g. "5m to 10m".
    sendStatEvent(context, ALARM_EVENT_CATEGORY, "alarm_duration_edited", startDuration + " to " + endDuration, null);
  }
  
  // ****** Duration stats ******
  public static void sendAddCustomAlarmDurationStat(Context context, String duration) {
    // The duration goes into the label, so all custom additions share one action.
    sendStatEvent(context, DURATION_EVENT_CATEGORY, "duration_add", "Added " + duration, null);
  }
  
  public static void sendDeleteCustomAlarmDurationStat(Context context, String duration) {
    sendStatEvent(context, DURATION_EVENT_CATEGORY, "duration_delete", "Deleted " + duration, null);
  }
  
  // ****** Playlist stats ******
  public static void sendAddPlaylistStat(Context context) {
    sendStatEvent(context, PLAYLIST_EVENT_CATEGORY, "playlist_added", null, null);
  }
  
  public static void sendAddPlaylistsStat(Context context) {
    sendStatEvent(context, PLAYLIST_EVENT_CATEGORY, "playlists_added", null, null);
  }
  
  public static void sendDeletePlaylistStat(Context context) {
    sendStatEvent(context, PLAYLIST_EVENT_CATEGORY, "playlist_deleted", null, null);
  }
  
  public static void sendDeletePlaylistsStat(Context context) {
    sendStatEvent(context, PLAYLIST_EVENT_CATEGORY, "playlists_deleted", null, null);
  }
  
  // ****** UI stats ******
  public static void sendReadInfoDialogStat(Context context) {
    sendStatEvent(context, UI_EVENT_CATEGORY, "read_info", null, null);
  }
  
  // ****** Multiselect stats ******
  public static void sendSelectMultipleStat(Context context, String type) {
    // Starting a multiselect is reported as the action "start_multiselect" for the given type.
    sendSelectMultipleActionStat(context, type, "start_multiselect");
  }
  
  public static void sendSelectMultipleActionStat(Context context, String type, String action) {
    // The caller's type is sent as the event action and the caller's action as the label, e.g.
    // type "alarms" with MULTISELECT_ACTION_DELETE gives action "alarms" and label
    // "delete_selected".
    sendStatEvent(context, MULTISELECT_EVENT_CATEGORY, type, action, null);
  }
  
  // ****** Preference stats ******
  public static void sendVibrateEnabledStat(Context context) {
    // Both toggle events share the action "vibrate"; the label "on" or "off" tells them apart.
    sendStatEvent(context, PREFERENCE_EVENT_CATEGORY, "vibrate", "on", null);
  }
  
  public static void sendVibrateDisabledStat(Context context) {
    sendStatEvent(context, PREFERENCE_EVENT_CATEGORY, "vibrate", "off", null);
  }
  
  // ***** Backup & Restore Stats ******
  public static void sendAlarmsBackedUpStat(Context context) {
    // Backup and restore are counted as separate actions in one category.
    sendStatEvent(context, BACKUP_EVENT_CATEGORY, "backup", null, null);
  }
  
  public static void sendAlarmsRestoredStat(Context context) {
    sendStatEvent(context, BACKUP_EVENT_CATEGORY, "restore", null, null);
  }
  
  // ****** Rating Stats ******
  public static void sendRatingDialogPositiveStat(Context context) {
    // Each rating dialog outcome is its own action with no label.
    sendStatEvent(context, RATING_EVENT_CATEGORY, "positive", null, null);
  }
  
  public static void sendRatingDialogNegativeStat(Context context) {
    sendStatEvent(context, RATING_EVENT_CATEGORY, "negative", null, null);
  }
  
  public static void sendRatingDialogNeutralStat(Context context) {
    sendStatEvent(context, RATING_EVENT_CATEGORY, "neutral", null, null);
  }
  
  public static void sendRatingDialogErrorStat(Context context) {
    sendStatEvent(context, RATING_EVENT_CATEGORY, "error", null, null);
  }
  
  private static void sendStatEvent(Context context, String category, String action, String label, Long value) {
    // In DEBUG builds nothing is sent, so testing does not reach the analytics data.
    if (!AlarmApplication.DEBUG) {
      if (context == null) {
        Logger.e("Can't get a tracker with a null context....bailing");
      } else {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // Skip quietly if no tracker comes back.
        if (easyTracker != null) {
          // createEvent builds the event hit from category, action, label and value, and send
          // hands it to the tracker for dispatch.
          easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
      }
    }
  }
  
}
