/*
 * Reads entries, values, separator and current value from the arguments and checks each row whose
 * value appears in the current value. The check state lives in one array that both click handlers
 * share. The positive handler walks that array in value order, so the order of items in the
 * current value does not matter.
 */
package com.jalribex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Multi-choice list. The value is the entry values of the checked rows, in array order, joined
 * with the separator ("" when nothing is checked). Positive hands it to the OnResultReadyListener;
 * negative sends nothing.
 */
public class ListDialogMultiSelectFragment extends AbstractListDialogFragment {

	private static final String SEPARATOR_EXTRA = "separator";
	private static final String CURRENT_VALUE_EXTRA = "currentValue";

	public static ListDialogMultiSelectFragment newInstance(String title, String positiveText, String negativeText,
			String separator, String[] entries, String[] entryValues, String currentValue) {
		ListDialogMultiSelectFragment frag = new ListDialogMultiSelectFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_EXTRA, title);
		args.putString(POSITIVE_TEXT_EXTRA, positiveText);
		args.putString(NEGATIVE_TEXT_EXTRA, negativeText);
		args.putString(SEPARATOR_EXTRA, separator);
		args.putStringArray(ENTRIES_EXTRA, entries);
		args.putStringArray(ENTRY_VALUES_EXTRA, entryValues);
		args.putString(CURRENT_VALUE_EXTRA, currentValue);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Stored in inherited fields. Labels and values match index by index, and the check array
		// is sized from the values.
		entries = args.getStringArray(ENTRIES_EXTRA);
		entryValues = args.getStringArray(ENTRY_VALUES_EXTRA);
		final String separator = args.getString(SEPARATOR_EXTRA);
		String currentValue = args.getString(CURRENT_VALUE_EXTRA);

		// For example, separator "," and current value "2,4" check the rows whose values are "2"
		// and "4". A null current value checks none. The separator is quoted, so characters such
		// as | or . split literally.
		List<String> current = Arrays.asList(
				currentValue == null ? new String[0] : currentValue.split(Pattern.quote(separator)));
		final boolean[] checked = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			checked[i] = current.contains(entryValues[i]);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString(TITLE_EXTRA));
		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Keeps the array in step with the taps, since the positive handler reads the
				// array and not the list view.
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(args.getString(POSITIVE_TEXT_EXTRA), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder result = new StringBuilder();
				for (int i = 0; i < entryValues.length; i++) {
					if (checked[i]) {
						// The separator goes only between values. For example, rows 0 and 2
						// checked with values "1" and "3" and separator "," give "1,3".
						if (result.length() > 0) {
							result.append(separator);
						}
						result.append(entryValues[i]);
					}
				}
				if (resultListener != null) {
					resultListener.onResultReady(result.toString());
				}
			}
		});
		// The negative button only closes the dialog and sends no result.
		builder.setNegativeButton(args.getString(NEGATIVE_TEXT_EXTRA), null);
		return builder.create();
	}
}
