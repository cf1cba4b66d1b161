/*
 * Extends ConfirmationDialogFragment with key names and arrays for entries and values; nothing
 * here fills them.
 */
package com.jalribex.android.app;

public class AbstractListDialogFragment extends ConfirmationDialogFragment {
	protected static String ENTRIES_EXTRA = "entries";
	protected static String ENTRY_VALUES_EXTRA = "entryValues";
	protected String[] entries;
	protected String[] entryValues;
}
