/*
 * Shows the stored alarm durations in a list backed by DurationListAdapter, lets the user add a
 * custom duration from an options-menu dialog, and on Honeycomb or later supports multi-select
 * with a contextual action bar for select-all and delete. Each resume looks up the list and calls
 * notifyDataSetChanged, which builds the adapter on the first call and afterwards only refreshes
 * it. The multi-choice listener and the item click listener both read and change selection state
 * through that same adapter. A banner ad is added once the host says ads should show, and it is
 * paused, resumed and destroyed with the fragment.
 */
package com.jalribex.alarmbase.duration;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.utils.AdShowable;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class DurationManagerFragment extends Fragment implements AdShowable {
	/**
	 * Looked up again on every resume, because the fragment's view may have been recreated since
	 * the last one.
	 */
	private ListView durationList = null;
	/**
	 * Null until the first notifyDataSetChanged call, then kept for the fragment's lifetime;
	 * onPause checks for null because it can run before that first call.
	 */
	private DurationListAdapter adapter = null;
    private AdView adView = null;
    
    
    /**
     * Sent with every multi-select stat so that the events are attributed to this screen.
     */
    private static final String ANALYTICS_MULTISELECT_TYPE = "duration_manager";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add-custom-duration item does
        // not appear.
        setHasOptionsMenu(true);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.duration_manager_fragment_layout, container, false);
	}



	@Override
	public void onShouldShowAds(boolean shouldShowAds) {
		// The banner is attached to this fragment's layout, so nothing happens until the view
		// exists, and it is made once; later calls, one each resume, keep it. Any exception while
		// building or loading it is swallowed and leaves the screen without an ad.
		if (shouldShowAds && adView == null && getView() != null) {
	        try {
				// The cast assumes the host is a BaseActivity; any other host throws here, and the
				// catch below swallows the exception.
				String admobId = ((BaseActivity)getActivity()).getAppValues().getDurationManagerAdmobId();
		        adView = new AdView(getActivity());
		        adView.setAdUnitId(admobId);
		        adView.setAdSize(AdSize.BANNER);
		        
		        // add to layout
		        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.duration_manager_ad_layout);
		        // The banner is added and adView is set before the Play Services check, so later
		        // calls skip this block even when no ad could be requested.
		        layout.addView(adView);
		        
		        int gpsCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		        if (gpsCode == ConnectionResult.SUCCESS) {
		        	AdRequest adRequest = Utils.generateAdRequest(getActivity());
			        adView.loadAd(adRequest);
		        } else {
		            // Lets the user resolve the Play Services problem; no ad is requested on this
		            // path.
		            GooglePlayServicesUtil.getErrorDialog(gpsCode, getActivity(), 0).show();
		        }
			} catch (Exception e) {}
		}
	}

        public void onResume() {
            super.onResume();

            // setup values
            this.durationList = (ListView) getView().findViewById(R.id.duration_manager_durations_list);
            // The empty_results view is shown instead of the list while the adapter has no rows.
            this.durationList.setEmptyView(getView().findViewById(R.id.empty_results));
            notifyDataSetChanged();
            if (adView != null) adView.resume();
        }

        public void onPause() {
            super.onPause();
            if (adView != null) adView.pause();
            // Leaving the screen ends any multi-select that is in progress.
            if (adapter != null) adapter.stopMultiSelectMode(true);
        }


	public void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.duration_manager_options_menu, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both paths return true, so every item reaching this fragment counts as consumed.
		super.onOptionsItemSelected(item);
	    if (item.getItemId() == R.id.duration_manager_menu_add_custom_duration) {
                CustomDurationDialog d = CustomDurationDialog.newInstance(false, 
                		new CustomDurationDialog.OnCustomDurationAddedListener() {
							@Override
							public void customDurationAdded(long duration) {
								// Refreshes the list after the dialog reports a newly added
								// duration.
								notifyDataSetChanged();
							}
                		});
                d.show(getActivity().getSupportFragmentManager(), "dialog");
                return true;
	    }
		return true;
	}
	

	/**
	 * Requires durationList to be set, which onResume does just before its call. On the first call
	 * the adapter is created and the choice mode is wired to it; every later call only notifies
	 * the existing adapter.
	 */
	public void notifyDataSetChanged() {
		if (adapter == null) {
			adapter = new DurationListAdapter(getActivity());
			durationList.setAdapter(adapter);
			
			// Runs once, right after the adapter exists, because the multi-choice listener is
			// built around that adapter instance.
			setDurationListChoiceMode();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setDurationListChoiceMode() {
		// CHOICE_MODE_MULTIPLE_MODAL and the multi-choice listener exist only from API 11, so
		// older devices get no multi-select and no item click handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		durationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    		durationList.setOnItemClickListener(multiSelectItemClickListener);
    		durationList.setMultiChoiceModeListener(new DurationMultiChoiceModeListener(adapter));
    	} else {
            durationList.setOnItemClickListener(null);
    	}
	}
	
	
	/**
	 * Handle item click in multi-select mode by toggling the checked state of the clicked item.
	 */
	private AdapterView.OnItemClickListener multiSelectItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View clickedItem, int position,
				long id) {
			// While multi-select is on, a tap flips the row's checked state, which reaches
			// onItemCheckedStateChanged; outside multi-select, taps do nothing.
			if (adapter.isMultiSelect()) {
				((ListView) parent).setItemChecked(position, !adapter.isPositionInMultiSelect(position));
			}
		}
	};
	
        
        
    /**
     * Keeps nr equal to the number of checked rows for the action-mode title, and mirrors every
     * check change into the adapter.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class DurationMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
		private int nr = 0;
		private DurationListAdapter adapter = null;
		
        public DurationMultiChoiceModeListener(DurationListAdapter _adapter) {
			adapter = _adapter;
		}

		/**
		 * Returning true lets the action mode start; the adapter enters multi-select with this
		 * mode before any row change arrives.
		 */
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = new MenuInflater(getActivity());
            inflater.inflate(R.menu.duration_manager_cab_menu, menu);
            adapter.startMultiSelect(mode);
            StatsManager.sendSelectMultipleStat(getActivity(), ANALYTICS_MULTISELECT_TYPE);
            return true;
        }


        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False because the menu never changes after it is created.
            return false;
        }


        /**
         * Unknown items return false so that other handlers can take them.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	boolean successfullyHandled = true;
        	
            if (item.getItemId() == R.id.delete_selected) {
                deleteSelected(mode);
                // The stat is sent when the confirmation dialog opens, so it counts the request
                // even if the user cancels.
                StatsManager.sendSelectMultipleActionStat(getActivity(), ANALYTICS_MULTISELECT_TYPE, "delete_selected");
            } else if (item.getItemId() == R.id.select_all) {
            	selectAll();
            } else {
            	successfullyHandled = false;
            }
            return successfullyHandled;
        }
        

        /**
         * Only unchecked rows are checked, so each newly checked row fires one callback and nr
         * stays exact; for example, with 5 rows and 2 checked, 3 calls bring nr from 2 to 5 and
         * the title to "5 durations selected". The adapter's own state is set afterwards.
         */
        private void selectAll() {
        	for (int i = 0; i < adapter.getCount(); i++) {
        		if (!adapter.isPositionInMultiSelect(i)) durationList.setItemChecked(i, true);
        	}
        	adapter.selectAllMultiSelect();
		}

		private void deleteSelected(ActionMode mode) {
            final ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance("Confirm Delete Multiple", 
            		"Are you sure you want to delete these durations?", "Delete", "Cancel");
            // The progress dialog appears only once Delete is pressed, for as long as the delete
            // takes.
            d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
				@Override
				public void onClick(DialogInterface dialog) {
					ProgressDialog pd = ProgressDialog.show(getActivity(), "Deleting Multiple Durations", "Deleting...");
					adapter.deleteMultiSelectedDurations();
					pd.dismiss();
				}
            });
            d.show(getActivity().getSupportFragmentManager(), "dialog");
        }


		/**
		 * Runs however the mode ends; the adapter leaves multi-select and the count is reset for
		 * the next session.
		 */
		public void onDestroyActionMode(ActionMode mode) {
            adapter.stopMultiSelectMode(false);
            nr = 0;
        }


		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            if (checked) {
                nr++;
                adapter.addMultiSelectItem(position);
            } else {
                nr--;
                adapter.removeMultiSelectedItem(position);
            }
            // For example, nr = 1 gives "1 duration selected" and nr = 3 gives "3 durations
            // selected".
            mode.setTitle(nr + (nr != 1 ? " durations" : " duration") + " selected");
        }
    }
}
