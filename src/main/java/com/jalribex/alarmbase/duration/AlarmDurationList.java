package com.jalribex.alarmbase.duration;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of {@link AlarmDurationInfo} objects, matched by their duration in milliseconds.
 */
public class AlarmDurationList extends LinkedList<AlarmDurationInfo> {
    private static final long serialVersionUID = 59723625399441447L;

    /** Construct a new empty list. */
    public AlarmDurationList() {}

    /** Construct a new list with specified initial values
     *
     * @param c list of initial values. */
    public AlarmDurationList(Collection<AlarmDurationInfo> c) {
        super(c);
    }

    /** Search for an alarm Info object using the duration and remove it from the list.
     *
     * @param toRemove the alarm Info object to remove.
     * @return true if the alarm was found and removed, false if the alarm was not found.
     */
    public boolean remove(AlarmDurationInfo toRemove) {
        // This overloads LinkedList.remove(Object) rather than overriding it, so a call through a
        // Collection or Object reference uses equals instead of this duration match.
        Iterator<AlarmDurationInfo> it = this.iterator();
        while (it.hasNext()) {
            AlarmDurationInfo duration = it.next();
            // Items match by durationMs alone, and only the first match is removed; later items
            // with the same duration stay in the list.
            if (duration.durationMs == toRemove.durationMs) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Returns the index of the requested duration.
     *
     * @param value the duration to find
     * @return the index of the found duration. <code>-1</code> will be returned if no duration was found.
     */
    public int indexOf(long value) {
        // This returns the first item whose durationMs matches, counting from 0 in list order.
        int index = 0;
        for (AlarmDurationInfo duration : this) {
            if (duration.durationMs == value) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** Populate the string arrays required for creating a {@link android.preference.ListPreference}.
     * 
     * @return an {@link EntryArrays} object with the entries and entry values.
     */
    public EntryArrays populateStringArrays() {
        // Both arrays follow list order, so entries[i] is the label for entryValues[i]. An empty
        // list gives two empty arrays.
        String[] durationEntries = new String[this.size()];
        String[] durationEntryValues = new String[this.size()];

        int i = 0;
        for (AlarmDurationInfo duration : this) {
            durationEntries[i] = duration.durationPretty;
            durationEntryValues[i] = Long.toString(duration.durationMs);
            i++;
        }

        return new EntryArrays(durationEntries, durationEntryValues);
    }

    /** The entries and entry values associated with all of the durations. */
    public static class EntryArrays {
        public String[] entries;
        public String[] entryValues;

        private EntryArrays(String[] entries, String[] entryValues) {
            this.entries = entries;
            this.entryValues = entryValues;
        }
    }
}
