package com.jalribex.alarmbase.duration;

import com.jalribex.alarmbase.utils.Utils;

/** An alarm duration preset object */
public class AlarmDurationInfo {
    /** The duration of the alarm represented in milliseconds. */
    public long durationMs;
    /** The pretty string version of the duration in milliseconds. */
    public String durationPretty;
    /** If the duration can be deleted by the user or not. */
    public boolean isProtected;

    /** Constructor. */
    public AlarmDurationInfo(long durationMs, boolean isProtected) {
        this.durationMs = durationMs;
        // The readable text is computed once here, so assigning durationMs later leaves
        // durationPretty showing the old value.
        this.durationPretty = Utils.getDurationString(durationMs);
        this.isProtected = isProtected;
    }
}
