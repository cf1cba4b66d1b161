/*
 * Turns ringtone locations given as absolute paths, file URIs or other URIs into existence checks,
 * filesystem paths and display names. Path and name lookups go through UriUtils, and plain paths
 * are looked up in the MediaStore audio tables directly. Failures are logged through Logger and
 * become false, null or a fixed fallback name rather than being thrown.
 */
package com.jalribex.android.utils;

import android.content.Context;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class RingtoneUtils
{
	public static boolean exists(Context context, String uriOrPath)
	{
		boolean ringtoneExists = false;
		if (uriOrPath != null)
		{
			Uri uri = Uri.parse(uriOrPath);
			// Absolute paths, scheme-less strings and the files that file URIs name are checked on
			// disk; other schemes count as existing only if they resolve to a path.
			if (uriOrPath.startsWith("/") || uri.getScheme() == null ||
					"file".equalsIgnoreCase(uri.getScheme()))
			{
				File ringtoneFile = new File("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uriOrPath);
				ringtoneExists = ringtoneFile.exists();
			}
			else
			{
				try
				{
					ringtoneExists = (UriUtils.getPathForUri(context, uri) != null);
				}
				catch (Exception e)
				{
					Logger.e("Got an exception while checking if a ringtone exists", e);
				}
			}
		}
		return ringtoneExists;
	}

	public static String getDefaultRingtonePath(Context context)
	{
		Uri ringtoneUri =
			RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALL);

		// No default ringtone yields an empty string, while a failed path lookup yields null, so
		// callers can tell the two apart.
		return
			(ringtoneUri == null) ?
			"" :
			getRealPathFromUri(context, ringtoneUri);
	}

	public static String getRealPathFromUri(Context context, Uri ringtoneUri)
	{
		String realPath = null;
		try
		{
			realPath = UriUtils.getPathForUri(context, ringtoneUri);
			if (realPath != null)
			{
				Logger.i("Got path = " + realPath);
			}
			else
			{
				Logger.e("Error getting the path for the ringtone");
			}
		}
		catch (Exception e)
		{
			Logger.e("Caught exception getting the path for the ringtone", e);
		}
		return realPath;
	}

	public static String getDisplayName(Context context, String pathOrUri)
	{
		String displayName;
		try
		{
			if (pathOrUri.startsWith("file://") && pathOrUri.length() > 7)
			{
				pathOrUri = pathOrUri.substring(7);
			}
			if (pathOrUri.startsWith("/"))
			{
				// Matches the path against the DATA column, external storage first and then
				// internal; sqlEscapeString quotes the path so it is a single SQL literal.
				displayName = UriUtils.getColumnValue(
						context,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DISPLAY_NAME,
						MediaStore.MediaColumns.DATA + "=" +
							DatabaseUtils.sqlEscapeString(pathOrUri));
				if (displayName == null)
				{
					displayName = UriUtils.getColumnValue(
							context,
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							MediaStore.MediaColumns.DISPLAY_NAME,
							MediaStore.MediaColumns.DATA + "=" +
								DatabaseUtils.sqlEscapeString(pathOrUri));
					if (displayName == null)
					{
						displayName = "Couldn't get ringtone display name";
					}
				}
				// Drops the extension, so "ring.mp3" becomes "ring"; the fallback text has no
				// period and passes unchanged.
				int lastPeriodPos = displayName.lastIndexOf(".");
				if (lastPeriodPos != -1) displayName = displayName.substring(0, lastPeriodPos);
				Logger.i("Got displayName = " + displayName);
			}
			else
			{
				// Anything not starting with "/" is parsed as a URI and handed to the Uri
				// overload.
				displayName = getDisplayName(context, Uri.parse(pathOrUri));
			}
		}
		catch (Exception e)
		{
			Logger.e("Caught exception getting the display name for the ringtone", e);
			displayName = "Couldn't get ringtone display name";
		}
		return displayName;
	}

	/**
	 * Never returns null: a missing name or any exception gives the fixed fallback text.
	 */
	public static String getDisplayName(Context context, Uri uri)
	{
		String displayName;
		try
		{
			displayName = UriUtils.getDisplayNameForUri(context, uri);
			if (displayName != null)
			{
				Logger.i("Got displayName = " + displayName);
			}
			else
			{
				Logger.e("Error getting the display name for the ringtone");
				displayName = "Couldn't get ringtone display name";
			}
		}
		catch (Exception e)
		{
			Logger.e("Caught exception getting the display name for the ringtone", e);
			displayName = "Couldn't get ringtone display name";
		}
		return displayName;
	}

}
