/*
 * Activity that shows the duration manager layout and passes the base activity's ad visibility
 * callback on to the fragment inside it.
 */
package com.jalribex.alarmbase.duration;

import android.os.Bundle;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.app.BaseActivity;

/** An activity holding a {@link DurationManagerFragment}.
 *
 */
public class DurationManagerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.duration_manager_layout);
    }

    @Override
    public void onShouldShowAds(boolean shouldShowAds) {
        // The fragment is looked up by its slot in the layout. The null check skips forwarding
        // when no such fragment is present.
        DurationManagerFragment frag = (DurationManagerFragment) getSupportFragmentManager().findFragmentById(R.id.duration_list_frag);
        if (frag != null) {
            frag.onShouldShowAds(shouldShowAds);
        }
    }
}
