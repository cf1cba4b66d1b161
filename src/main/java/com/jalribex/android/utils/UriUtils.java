package com.jalribex.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * File URIs and scheme-less strings give their path. Content URIs give the "_data" column of
	 * their row. Anything else, or a lookup with no row, gives null. Query failures are thrown.
	 */
	public static String getPathForUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(scheme)) {
			return getColumnValue(context, uri, MediaStore.MediaColumns.DATA, null);
		}
		return null;
	}

	/**
	 * The first row's value of the column, or null. The cursor is always closed.
	 */
	public static String getColumnValue(Context context, Uri contentUri, String column, String selection) {
		Cursor cursor = context.getContentResolver().query(contentUri, new String[] { column }, selection, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A human name: the file name for file URIs, otherwise the media TITLE, falling back to
	 * DISPLAY_NAME. Null when it cannot be resolved.
	 */
	public static String getDisplayNameForUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath() == null ? null : new File(uri.getPath()).getName();
		}
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String name = null;
			int col = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
			if (col != -1) {
				name = cursor.getString(col);
			}
			if (name == null || name.length() == 0) {
				col = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				if (col != -1) {
					name = cursor.getString(col);
				}
			}
			return (name == null || name.length() == 0) ? null : name;
		} finally {
			cursor.close();
		}
	}
}
