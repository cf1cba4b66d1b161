/*
 * ArrayList of alarms with id lookup, removal by equals, and selection of the enabled alarm with
 * the smallest time.
 */
package com.jalribex.alarmbase.alarm;

import com.jalribex.alarmbase.alarm.hide.AlarmInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AlarmList extends ArrayList<AlarmInfo> {
	private static final long serialVersionUID = 59723625399441447L;

	public AlarmList() {
		super();
	}

	public AlarmList(Collection<AlarmInfo> c) {
		super(c);
	}

	/**
	 * Linear scan in list order.
	 */
	public boolean containsId(long id) {
		for (AlarmInfo ai : this) {
			if (ai.id == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first match when ids repeat, or null when none matches.
	 */
	public AlarmInfo getById(long id) {
		for (AlarmInfo ai : this) {
			if (ai.id == id) {
				return ai;
			}
		}
		return null;
	}

	/**
	 * Removes only the first element equal to alarm, using AlarmInfo.equals rather than identity.
	 */
	public boolean remove(AlarmInfo alarm) {
		Iterator<AlarmInfo> iterator = this.iterator();
		while (iterator.hasNext()) {
			AlarmInfo ai = iterator.next();
			if (ai.equals(alarm)) {
				iterator.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * True only if every alarm in list was found and removed; an empty list gives true.
	 */
	public boolean remove(AlarmList list) {
		boolean rval = true;
		for (AlarmInfo alarm : list) {
			if (!remove(alarm)) {
				rval = false;
			}
		}
		return rval;
	}

	/**
	 * This will return the next enabled alarm. If there are no enabled alarms, the returned AlarmInfo will be null
	 */
	public AlarmInfo getNextEnabledAlarm() {
		AlarmInfo alarm = null;
		for (AlarmInfo ai : this) {
			if (ai.enabled) {
				if (alarm == null) {
					alarm = ai;
				} else {
					// Strict < keeps the earlier entry on ties; for enabled times 300, 200, 200
					// the first 200 is returned.
					if (ai.time < alarm.time) {
						alarm = ai;
					}
				}
			}
		}

		return alarm;
	}
}
