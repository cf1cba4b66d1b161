/*
 * Shows one alarm's settings as a column of rows (enabled, description, time, duration, days,
 * ringtone, vibrate, ring on silent and volume) and saves each edit. onAttach loads the day labels
 * and values, onCreateView binds the rows and routes their clicks to onClick, and updateContent
 * fills every summary from an AlarmInfo. Edits change the shared alarm field in place and persist
 * it through the MyAlarmManager handed over in onAlarmManagerReady. In two-pane mode some edits
 * also notify an AlarmActionListener. updateContent must run before any row click, because onClick
 * and its dialogs read the alarm field, and setState swaps the rows for a message.
 */
package com.jalribex.alarmbase.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.app.PlaylistOrRingtoneDialog;
import com.jalribex.alarmbase.app.PlaylistPickerDialog;
import com.jalribex.alarmbase.app.WhichRingtonePickerDialog;
import com.jalribex.alarmbase.duration.AlarmDurationPickerDialog;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistManager;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.utils.AdShowable;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.jalribex.android.app.EditTextDialogFragment;
import com.jalribex.android.app.ListDialogMultiSelectFragment;
import com.jalribex.android.app.RingtonePickerDialog;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.RingtoneUtils;
import com.jalribex.android.widgets.StandardSeekBar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AlarmPreferenceFragment extends Fragment implements MyAlarmManager.AlarmManagerReadyListener, View.OnClickListener, AdShowable
{
	/**
	 * The alarm on screen. It is replaced by updateContent and then mutated in place by every
	 * edit, so dialog callbacks see the alarm that was current when they fire, not when they
	 * opened.
	 */
	private AlarmInfo alarm;
	/**
	 * Null until onAlarmManagerReady runs. updateContent, the volume listener and onActivityResult
	 * check for null, while the onClick edits and the internal pickers call it directly.
	 */
	private MyAlarmManager manager;
	/**
	 * Request code for the system ringtone picker; onActivityResult ignores results that carry any
	 * other code.
	 */
	private final int RINGTONE_PICKER_CODE = 1;

	private View enabledView;
	private View descriptionView;
	private View timeView;
	private View durationView;
	private View daysView;
    private View vibrateView;
    private View rosView;
	private View ringtoneView;
	private Button deleteButton;
	/**
	 * Holds a delete listener given before the view exists; onCreateView applies it and then
	 * clears it.
	 */
	private View.OnClickListener deleteButtonOnClickListener;
	private View volumeView;
	private ScrollView scrollView;

    private TextView emptyView;

    /**
     * Only when this is true and alarmActionListener is set are edits reported through
     * onAlarmEdited. That covers the enabled, description, time and days edits, but not duration,
     * ringtone, vibrate, ring-on-silent or volume.
     */
    private boolean isTwoPane = false;
    private AlarmActionListener alarmActionListener = null;

	/**
	 * Filled in onAttach and passed together to the days multi-select dialog, the entries as
	 * labels and the entry values as the stored values.
	 */
	private String[] daysEntryValues;
	private String[] daysEntries;

	private AdView adView;

	/**
	 * Wraps a prebuilt TimePickerDialog so it can be shown through the support fragment manager.
	 */
	public static class TimePickerDialogFragment extends DialogFragment
	{
		/**
		 * Assigned by onClick right after construction and before show; nothing else fills it, and
		 * onCreateDialog returns it unchanged.
		 */
		private TimePickerDialog dialog;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return dialog;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Loaded at attach time, so the arrays are ready before any days row click can read them.
		daysEntryValues = activity.getResources().getStringArray(R.array.day_values);
		daysEntries = activity.getResources().getStringArray(R.array.days);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout params on the XML root are not applied; the
		// fragment's container decides the size.
		View view = inflater.inflate(R.layout.preference_fragment_layout, null);

		enabledView = view.findViewById(R.id.preference_enabled);
		// Each row layout must contain TextViews with the platform title and summary ids, which
		// setViewTitle and setViewSummary look up.
		setViewTitle(enabledView, getString(R.string.pref_enable_disable_title));
		enabledView.setOnClickListener(this);

		descriptionView = view.findViewById(R.id.preference_description);
		setViewTitle(descriptionView, getString(R.string.pref_alarm_description_title));
		descriptionView.setOnClickListener(this);

		timeView = view.findViewById(R.id.preference_time);
		setViewTitle(timeView, getString(R.string.pref_alarm_time_title));
		timeView.setOnClickListener(this);

		durationView = view.findViewById(R.id.preference_duration);
		setViewTitle(durationView, getString(R.string.pref_duration_title));
		durationView.setOnClickListener(this);

		daysView = view.findViewById(R.id.preference_days);
		setViewTitle(daysView, getString(R.string.pref_alarm_days_title));
		daysView.setOnClickListener(this);

		ringtoneView = view.findViewById(R.id.preference_ringtone);
		setViewTitle(ringtoneView, getString(R.string.pref_ringtone_title));
		ringtoneView.setOnClickListener(this);

		vibrateView = view.findViewById(R.id.preference_vibrate);
		setViewTitle(vibrateView, getString(R.string.pref_vibrate_title));
		vibrateView.setOnClickListener(this);

        rosView = view.findViewById(R.id.preference_ros);
        setViewTitle(rosView, getString(R.string.pref_ros_title));
        rosView.setOnClickListener(this);

		volumeView = view.findViewById(R.id.preference_volume);
		// The volume row gets no click listener; its seek bar takes the input and gets its
		// listener in updateContent.
		setViewTitle(volumeView, getString(R.string.pref_volume_title));

		deleteButton = (Button)view.findViewById(R.id.preference_delete_button);
		// Applies a listener that setDeleteButtonOnClickListener stored before the button existed.
		if (deleteButtonOnClickListener != null)
		{
			deleteButton.setOnClickListener(deleteButtonOnClickListener);
			deleteButtonOnClickListener = null;
		}

		// The same view that setState shows and hides by id; kept here so updateContent can scroll
		// it.
		scrollView = (ScrollView)view.findViewById(R.id.preferences_list);

        emptyView = (TextView)view.findViewById(R.id.preference_empty);

		return view;
	}

	@Override
	public void onShouldShowAds(boolean shouldShowAds)
	{
		// The banner is added to this fragment's own layout, so it needs the view to exist, and it
		// is made once; later calls, one each resume, keep it. Any failure leaves the page without
		// an ad.
		if (shouldShowAds && adView == null && getView() != null)
		{
			try
			{
				String admobId = ((BaseActivity)getActivity()).getAppValues().getPreferenceAdmobId();
				adView = new AdView(getActivity());
				adView.setAdUnitId(admobId);
				adView.setAdSize(AdSize.BANNER);
				((RelativeLayout)getView().findViewById(R.id.preference_ad_layout)).addView(adView);

				// The banner is already in the layout when this check runs. If Play Services is
				// missing, the error dialog is shown instead and the banner stays empty.
				int gpsCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				if (gpsCode == ConnectionResult.SUCCESS)
				{
					AdRequest ad = Utils.generateAdRequest(getActivity());
					adView.loadAd(ad);
				}
				else
				{
					GooglePlayServicesUtil.getErrorDialog(gpsCode, getActivity(), 0).show();
				}
			}
			catch (Exception e) // NOSONAR we'll just go without ads
			{
			}
		}
	}

	/**
	 * Receives the manager used for every save. A null manager closes the hosting activity, since
	 * no edit here could then be stored.
	 */
	@Override
	public void onAlarmManagerReady(MyAlarmManager manager)
	{
		if (manager == null)
		{
			getActivity().finish();
		}
		else
		{
			this.manager = manager;
		}
	}

	/**
	 * Makes the given alarm current and rewrites every row from it. When scrollToTop is true the
	 * list jumps to its top, which callers use when a different alarm is shown. A detached
	 * fragment only logs and keeps the previous alarm.
	 */
	public void updateContent(final AlarmInfo alarm, boolean scrollToTop)
	{
		if (isDetached())
		{
			Logger.w("Why are we detached here?");
		}
		else
		{
			this.alarm = alarm;

			if (scrollToTop && scrollView != null)
			{
				scrollView.fullScroll(View.FOCUS_UP);
			}

			((CheckBox)enabledView.findViewById(R.id.checkbox)).setChecked(alarm.enabled);
			if (alarm.enabled)
			{
				setViewSummary(enabledView, getString(R.string.pref_enabled));
			}
			else
			{
				setViewSummary(enabledView, getString(R.string.pref_disabled));
			}

			setViewSummary(descriptionView, alarm.description);
			setViewSummary(timeView, Utils.getTimeString(alarm.time, getActivity()));
			setViewSummary(durationView, Utils.getDurationString(alarm.duration));
			setViewSummary(daysView, Utils.getDaysString(alarm.days, getActivity()));

			// if we have a playlist uri set and the playlist is valid (it still
			// exists)
			if (PlaylistInfo.isPlaylist(alarm.ringtone) && PlaylistManager.getInstance().playlistExists(alarm.ringtone))
			{
				setViewSummary(ringtoneView, alarm.ringtone);
			}
			else
			{
				// Any ringtone that is not a still-existing playlist, including the URI of a
				// deleted playlist, is checked as a ringtone. If it is missing, or the check
				// throws, the default ringtone path replaces it, and that change is saved when a
				// manager exists.
				try
				{
					if (!RingtoneUtils.exists(getActivity(), alarm.ringtone))
					{
						Logger.w("Could not find " + alarm.ringtone + " to use as a ringtone...falling back to default");
						alarm.ringtone = RingtoneUtils.getDefaultRingtonePath(getActivity());
						if (manager != null)
						{
							manager.saveAlarm(alarm);
						}
					}
				}
				catch (Exception e)
				{
					Logger.e("Error trying to determine if ringtone exists or not", e);
					alarm.ringtone = RingtoneUtils.getDefaultRingtonePath(getActivity());
					if (manager != null)
					{
						manager.saveAlarm(alarm);
					}
				}

				// Ringtones show their display name, while playlists above show the raw ringtone
				// string.
				setViewSummary(ringtoneView, RingtoneUtils.getDisplayName(getActivity(), alarm.ringtone));
			}

            ((CheckBox)vibrateView.findViewById(R.id.checkbox)).setChecked(alarm.vibrate);
			if (alarm.vibrate)
			{
                setViewSummary(vibrateView, getString(R.string.pref_vibrate_on));
			}
			else
			{
                setViewSummary(vibrateView, getString(R.string.pref_vibrate_off));
			}

            ((CheckBox)rosView.findViewById(R.id.checkbox)).setChecked(alarm.ros);
            if (alarm.ros)
            {
                setViewSummary(rosView, getString(R.string.pref_ros_on));
            }
            else
            {
                setViewSummary(rosView, getString(R.string.pref_ros_off));
            }

			setViewSummary(volumeView, getString(R.string.pref_volume_summary));
			// Links the text view that displays the seek bar's value.
			StandardSeekBar seekBar = (StandardSeekBar)volumeView.findViewById(R.id.seek_bar);
			seekBar.setProgressView((TextView)volumeView.findViewById(R.id.seek_bar_progress));
			// Starts the bar at the stored volume before the change listener is attached.
			seekBar.setProgress(alarm.volume);
			// Each volume change looks the alarm up again by id in the manager, sets its volume,
			// saves it and redraws the page; without a manager the shown alarm is set and not
			// saved. Redrawing registers a new listener on the same seek bar.
			seekBar.setOnValueChangeListener(new StandardSeekBar.OnValueChangeListener()
			{
				@Override
				public void onValueChange(int newValue)
				{
					Logger.i("Alarm volume is now " + newValue);
					AlarmInfo cachedAlarm = (manager == null) ? alarm : manager.getAlarm(alarm.id);
					cachedAlarm.volume = newValue;
					if (manager != null)
					{
						manager.saveAlarm(cachedAlarm);
					}
					updateContent(cachedAlarm, false);
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The ad view lifecycle is forwarded only when a banner was created in onShouldShowAds.
		if (adView != null)
		{
			adView.resume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (adView != null)
		{
			adView.pause();
		}
	}

	@Override
	public void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches a row click by comparing the view with each stored row. Each toggle row takes its
	 * new value as the inverse of its checkbox's current state, then updates the checkbox and
	 * summary before saving. Exceptions thrown here are logged, but those thrown later in dialog
	 * callbacks are not caught by this block.
	 */
	@Override
	public void onClick(View v)
	{
		try
		{
			if (v == enabledView)
			{
				// For example, a checked box gives enabled false, which leads to disableAlarm; an
				// unchecked box gives true, which leads to enableAlarm.
				boolean enabled = (((CheckBox)enabledView.findViewById(R.id.checkbox)).isChecked())?false:true;
				if (enabled)
				{
					setViewSummary(enabledView, getString(R.string.pref_enabled));
					((CheckBox)enabledView.findViewById(R.id.checkbox)).setChecked(true);
					manager.enableAlarm(alarm, true);
				}
				else
				{
					setViewSummary(enabledView, getString(R.string.pref_disabled));
					((CheckBox)enabledView.findViewById(R.id.checkbox)).setChecked(false);
					manager.disableAlarm(alarm);
				}

                Logger.i("Alarm " + alarm.id + " is now " + ((enabled)?"enabled":"disabled"));

                if (isTwoPane && alarmActionListener != null)
                    alarmActionListener.onAlarmEdited(alarm);
			}
			else if (v == descriptionView)
			{
				String title = getString(R.string.pref_alarm_description_title);
				// The dialog is prefilled with the current description, and its result replaces it
				// as is, empty text included.
				EditTextDialogFragment d = EditTextDialogFragment.newInstance(title, alarm.description);
				d.setOnResultReadyListener(new ConfirmationDialogFragment.OnResultReadyListener()
				{
					@Override
					public void onResultReady(String result)
					{
						alarm.description = result;
						manager.saveAlarm(alarm);
						setViewSummary(descriptionView, alarm.description);

                        Logger.i("Alarm " + alarm.id + " description is now '" + result + "'");

                        if (isTwoPane && alarmActionListener != null)
                            alarmActionListener.onAlarmEdited(alarm);
					}
				});
				d.show(getActivity().getSupportFragmentManager(), "dialog");
			}
			else if (v == timeView)
			{
				// show time picker, when user is done picking the time, set
				// it and update the views

				TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour)
					{
						// The summary comes straight from the picked hour and minute, not from the
						// stored time.
						String timestring = Utils.getTimeString(hourOfDay, minuteOfHour, getActivity());
						setViewSummary(timeView, timestring);
						// The time goes through an unpadded string, so 7 and 5 become "7:5". An
						// enabled alarm is then passed to enableAlarm again with its new time
						// before saving, while a disabled one is only saved.
						alarm.time = Utils.getAlarmTimeInMillis(hourOfDay + ":" + minuteOfHour);
						if (alarm.enabled)
						{
							manager.enableAlarm(alarm, true);
						}
						manager.saveAlarm(alarm);

						Logger.i("Alarm " + alarm.id + " time is now " + Utils.getDateTimeFromMillis(alarm.time, getActivity()));

                        if (isTwoPane && alarmActionListener != null)
                            alarmActionListener.onAlarmEdited(alarm);
					}
				};

				// The picker starts at the alarm's current hour and minute and follows the
				// device's 12- or 24-hour setting.
				TimePickerDialog timeDialogPicker = new TimePickerDialog(getActivity(), mTimeSetListener, Utils
						.getAlarmHour(alarm), Utils.getAlarmMinute(alarm), DateFormat.is24HourFormat(getActivity()));

				TimePickerDialogFragment d = new TimePickerDialogFragment();
				d.dialog = timeDialogPicker;

				try
				{
					d.show(getActivity().getSupportFragmentManager(), "dialog");
				}
				catch (Exception e)
				{
					Logger.e("Couldn't show the TimePickerDialogFragment - probably restarted and the TimePickerDialog is null", e);
				}
			}
			else if (v == durationView)
			{
				// show the duration picker, when a different duration is
				// picked, save it and update the views

				AlarmDurationPickerDialog.show(getActivity().getSupportFragmentManager(), "dialog",
						new AlarmDurationPickerDialog.OnDurationPickedListener()
				{
					@Override
					public void durationPicked(long duration)
					{
						// Picking the current duration again does nothing. Otherwise the stat
						// records the old and new duration strings, and the alarm is then updated,
						// shown and saved.
						boolean sendStat = true;

						if (alarm.duration != duration)
						{
							if (sendStat)
							{
								StatsManager.sendEditAlarmDurationStat(getActivity(), Utils.getDurationString(alarm.duration), Utils.getDurationString(duration));
							}

							alarm.duration = duration;
							setViewSummary(durationView, Utils.getDurationString(alarm.duration));
							manager.saveAlarm(alarm);
							Logger.i("Alarm " + alarm.id + " duration is now " + Utils.getDurationString(alarm.duration));
						}
					}
				});
			}
			else if (v == daysView)
			{
				String separator = getString(R.string.prefs_alarm_days_separator);
				String title = getString(R.string.pref_alarm_days_title);
				// The dialog marks the days already in alarm.days. Its result string, joined with
				// the separator, replaces alarm.days, and an enabled alarm goes through
				// enableAlarm again, as a time change does.
				ListDialogMultiSelectFragment d = ListDialogMultiSelectFragment.newInstance(title, "Done", "Cancel",
						separator, daysEntries, daysEntryValues, alarm.days);
				d.setOnResultReadyListener(new ConfirmationDialogFragment.OnResultReadyListener()
				{
					@Override
					public void onResultReady(String result)
					{
						alarm.days = result;
						if (alarm.enabled)
						{
							manager.enableAlarm(alarm, true);
						}
						manager.saveAlarm(alarm);
						setViewSummary(daysView, Utils.getDaysString(alarm.days, getActivity()));
						Logger.i("Alarm " + alarm.id + " days is now " + result);

                        if (isTwoPane && alarmActionListener != null)
                            alarmActionListener.onAlarmEdited(alarm);
					}
				});
				d.show(getActivity().getSupportFragmentManager(), "dialog");
			}
			else if (v == ringtoneView)
			{
				// Choice 0 opens the playlist picker and choice 1 opens a ringtone picker; any
				// other value shows nothing.
				PlaylistOrRingtoneDialog.newInstance(new PlaylistOrRingtoneDialog.OnRingtoneTypePickedListener()
				{
					@Override
					public void onRingtoneTypePicked(int which)
					{
						if (which == 0)
						{
							showPlaylistPicker();
						}
						else if (which == 1)
						{
														int whichRingtonePicker = MySettings.getRingtonePickerAlwaysUse(getActivity());
							// Any setting other than INTERNAL, EXTERNAL or ASK shows no picker.
							if (whichRingtonePicker == WhichRingtonePickerDialog.INTERNAL)
							{
								Logger.i("Using internal ringtone picker");
								showInternalRingtonePicker();
							}
							else if (whichRingtonePicker == WhichRingtonePickerDialog.EXTERNAL)
							{
								Logger.i("Using external ringtone picker");
								showExternalRingtonePicker();
							}
							else if (whichRingtonePicker == WhichRingtonePickerDialog.ASK)
							{
								// Asks each time; an answer other than INTERNAL or EXTERNAL picks
								// nothing.
								WhichRingtonePickerDialog.newInstance(new WhichRingtonePickerDialog.OnPickerPickedListener()
								{
									@Override
									public void onPickerPicked(int which)
									{
										if (which == WhichRingtonePickerDialog.INTERNAL)
										{
											Logger.i("Using internal ringtone picker");
											showInternalRingtonePicker();
										}
										else if (which == WhichRingtonePickerDialog.EXTERNAL)
										{
											Logger.i("Using external ringtone picker");
											showExternalRingtonePicker();
										}
									}
								}).show(getFragmentManager(), "dialog");
							}
						}
					}
				}).show(getFragmentManager(), "dialog");
			}
            else if (v == vibrateView)
            {
                // Each toggle also sends an enabled or disabled stat, then saves.
                final boolean vibrate = (((CheckBox)vibrateView.findViewById(R.id.checkbox)).isChecked())?false:true;
                if (vibrate)
                {
                    setViewSummary(vibrateView, getString(R.string.pref_vibrate_on));
                    ((CheckBox)vibrateView.findViewById(R.id.checkbox)).setChecked(true);

                    StatsManager.sendVibrateEnabledStat(getActivity());
                }
                else
                {
                    setViewSummary(vibrateView, getString(R.string.pref_vibrate_off));
                    ((CheckBox)vibrateView.findViewById(R.id.checkbox)).setChecked(false);

                    StatsManager.sendVibrateDisabledStat(getActivity());
                }

                alarm.vibrate = vibrate;
                manager.saveAlarm(alarm);
                Logger.i("Alarm " + alarm.id + ((alarm.vibrate)?" will":" will not") + " vibrate");
            }
            else if (v == rosView)
            {
                // Works like the vibrate toggle but sends no stat.
                final boolean ros = (((CheckBox)rosView.findViewById(R.id.checkbox)).isChecked())?false:true;
                if (ros)
                {
                    setViewSummary(rosView, getString(R.string.pref_ros_on));
                    ((CheckBox)rosView.findViewById(R.id.checkbox)).setChecked(true);
                }
                else
                {
                    setViewSummary(rosView, getString(R.string.pref_ros_off));
                    ((CheckBox)rosView.findViewById(R.id.checkbox)).setChecked(false);
                }

                alarm.ros = ros;
                manager.saveAlarm(alarm);
                Logger.i("Alarm " + alarm.id + ((alarm.ros)?" will":" will not") + " ring on silent");
            }
		}
		catch (Exception e)
		{
			Logger.e("Got an error [probably] related to showing a DialogFragment after onSaveInstanceState.", e);
		}
	}

	/**
	 * A null playlist only shows a toast. Otherwise the ringtone becomes the playlist's generated
	 * URI, which updateContent recognises as a playlist and shows as is.
	 */
	private void showPlaylistPicker()
	{
		PlaylistPickerDialog.show(getActivity().getSupportFragmentManager(), "dialog", new PlaylistPickerDialog.OnPlaylistPickedListener()
		{
			@Override
			public void playlistPicked(PlaylistInfo playlist)
			{
				if (playlist == null)
				{
					Toast.makeText(getActivity(), "There was an error setting the playlist.", Toast.LENGTH_LONG).show();
				}
				else
				{
					Logger.i("Picked playlist " + playlist);
					alarm.ringtone = playlist.generateUri();
					setViewSummary(ringtoneView, alarm.ringtone);
					manager.saveAlarm(alarm);
					Logger.i("Ringtone changed for alarm " + alarm.id + " to "
							+ ((alarm.ringtone == null) ? "null" : alarm.ringtone));
				}
			}
		});
	}

	/**
	 * The picked URI string is parsed and converted with getRealPathFromUri. If conversion or
	 * naming throws, the default ringtone is used instead. The finally block saves the alarm in
	 * both cases, without a null check on the manager.
	 */
	private void showInternalRingtonePicker()
	{
		RingtonePickerDialog.show(getActivity().getSupportFragmentManager(), "dialog", alarm.ringtone, new RingtonePickerDialog.OnRingtonePickedListener()
		{
			@Override
			public void ringtonePicked(String ringtoneUri)
			{
				if (ringtoneUri == null)
				{
					Toast.makeText(getActivity(), "There was an error setting the ringtone.", Toast.LENGTH_LONG)
							.show();
				}
				else
				{
					Logger.i("Picked ringtone uri " + ringtoneUri);
					try
					{
						alarm.ringtone = RingtoneUtils.getRealPathFromUri(getActivity(), Uri.parse(ringtoneUri));
						Logger.i("Converted ringtone uri to pathOrUri " + alarm.ringtone);
						String ringtoneName = RingtoneUtils.getDisplayName(getActivity(), alarm.ringtone);
						Logger.i("Ringtone name is " + ringtoneName);
						setViewSummary(ringtoneView, ringtoneName);
					}
					catch (Exception e)
					{
						Logger.e("Couldn't process the returned ringtone...using default");
						alarm.ringtone = RingtoneUtils.getDefaultRingtonePath(getActivity());
						setViewSummary(ringtoneView, RingtoneUtils.getDisplayName(getActivity(), alarm.ringtone));
					}
					finally
					{
						manager.saveAlarm(alarm);
					}
					Logger.i("Ringtone changed for alarm " + alarm.id + " to "
							+ ((alarm.ringtone == null) ? "null" : alarm.ringtone));
				}
			}
		});
	}

	private void showExternalRingtonePicker()
	{
		// Opens the system ringtone picker with the default entry listed and every ringtone type
		// offered; the answer comes back in onActivityResult.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_ringtone_title));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		startActivityForResult(intent, RINGTONE_PICKER_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the system ringtone picker's request is handled, and a cancelled pick changes
		// nothing.
		if (requestCode == RINGTONE_PICKER_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				// The system picker returns a null picked URI when silent is chosen; this only
				// shows a toast and keeps the old ringtone.
				if (uri == null)
				{
					Toast.makeText(getActivity(), "There was a problem saving the ringtone", Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Logger.i("Picked ringtone " + uri);
					try
					{
						alarm.ringtone = RingtoneUtils.getRealPathFromUri(getActivity(), uri);
						Logger.i("Converted ringtone uri to pathOrUri " + alarm.ringtone);
						String ringtoneName = RingtoneUtils.getDisplayName(getActivity(), alarm.ringtone);
						Logger.i("Ringtone name is " + ringtoneName);
						setViewSummary(ringtoneView, ringtoneName);
					}
					catch (Exception e)
					{
						Logger.e("Couldn't process the returned ringtone...using default");
						alarm.ringtone = RingtoneUtils.getDefaultRingtonePath(getActivity());
						setViewSummary(ringtoneView, RingtoneUtils.getDisplayName(getActivity(), alarm.ringtone));
					}
					finally
					{
						// Unlike the internal picker path, the save here is skipped when the
						// manager or alarm is null.
						if (manager != null && alarm != null)
						{
							manager.saveAlarm(alarm);
							Logger.i("Ringtone changed for alarm " + alarm.id + " to "
									+ ((alarm.ringtone == null) ? "null" : alarm.ringtone));
						}
					}
				}
			}
		}
	}

	/**
	 * Before onCreateView the listener is kept for later; afterwards it is set on the button at
	 * once. In both cases only the newest listener is used.
	 */
	void setDeleteButtonOnClickListener(final View.OnClickListener listener)
	{
		if (deleteButton == null)
		{
			deleteButtonOnClickListener = listener;
		}
		else
		{
			deleteButton.setOnClickListener(listener);
			deleteButtonOnClickListener = null;
		}
	}

	private void setViewTitle(View v, String title)
	{
		((TextView)v.findViewById(android.R.id.title)).setText(title);
	}

	private void setViewSummary(View v, String summary)
	{
		((TextView)v.findViewById(android.R.id.summary)).setText(summary);
	}

    public void setIsTwoPane(boolean isTwoPane)
    {
        this.isTwoPane = isTwoPane;
    }

    public void setAlarmActionListener(final AlarmActionListener alarmActionListener)
    {
        this.alarmActionListener = alarmActionListener;
    }

    /**
     * Needs the view to exist, since it reads getView() and emptyView. Selected shows the settings
     * list and hides the message, while the other three states hide the list and show their
     * message. A null state throws when the switch runs.
     */
    public void setState(final AlarmPreferenceState state)
    {
        switch (state)
        {
            case Selected:
                getView().findViewById(R.id.preferences_list).setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;

            case MultiSelect:
                getView().findViewById(R.id.preferences_list).setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("While in multi-select mode you can select multiple alarms for deletion");
                break;

            case Unselected:
                getView().findViewById(R.id.preferences_list).setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Please select an alarm from the list on the left");
                break;

            case Empty:
                getView().findViewById(R.id.preferences_list).setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Please add an alarm");
                break;
        }
    }
}
