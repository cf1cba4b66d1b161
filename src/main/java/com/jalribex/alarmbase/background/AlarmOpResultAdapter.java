/*
 * Implements every AlarmOpResultListener callback as a no-op, so a caller can subclass it and
 * override only the alarm results it handles.
 */
package com.jalribex.alarmbase.background;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;

public class AlarmOpResultAdapter implements AlarmOpResultListener {

  @Override
  public void alarmsInitted(Result<Boolean> result) {
    // No-op
  }

  /**
   * The one callback here whose result carries data beyond a Boolean flag: the added alarm.
   */
  @Override
  public void alarmAdded(Result<AlarmInfo> result) {
    // No-op
  }

  @Override
  public void alarmsAdded(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmsCopied(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmDeleted(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmsDeleted(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmSaved(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmEnabled(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmDisabled(Result<Boolean> result) {
    // No-op
  }

  @Override
  public void alarmFinished(Result<Boolean> result) {
    // No-op
  }

}
