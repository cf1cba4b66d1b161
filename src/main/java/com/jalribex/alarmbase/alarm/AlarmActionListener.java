/*
 * Callbacks reporting when an alarm is added, selected at a list position, edited, or deleted.
 */
package com.jalribex.alarmbase.alarm;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;

public interface AlarmActionListener {
	void onAlarmAdded(AlarmInfo alarm);

	void onAlarmSelected(AlarmInfo alarm, int position);

	void onAlarmEdited(AlarmInfo alarm);

	void onAlarmDeleted(boolean fromNotification);
}
