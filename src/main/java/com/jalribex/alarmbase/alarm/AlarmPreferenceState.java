/*
 * Selection state of the preference pane, set by the alarm screens.
 */
package com.jalribex.alarmbase.alarm;

public enum AlarmPreferenceState {
	Selected, MultiSelect, Unselected, Empty
}
