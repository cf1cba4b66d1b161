/*
 * Callbacks that receive the Result of each alarm operation; adding one alarm yields its
 * AlarmInfo, and every other operation yields a Boolean.
 */
package com.jalribex.alarmbase.background;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;

public interface AlarmOpResultListener {

  public void alarmsInitted(Result<Boolean> result);

  public void alarmAdded(Result<AlarmInfo> result);

  public void alarmsAdded(Result<Boolean> result);

  public void alarmsCopied(Result<Boolean> result);

  public void alarmDeleted(Result<Boolean> result);

  public void alarmsDeleted(Result<Boolean> result);

  public void alarmSaved(Result<Boolean> result);

  public void alarmEnabled(Result<Boolean> result);

  public void alarmDisabled(Result<Boolean> result);

  public void alarmFinished(Result<Boolean> result);

}
