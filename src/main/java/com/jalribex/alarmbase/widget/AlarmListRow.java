/*
 * Builds one alarm row from the main_row layout and fills it from an AlarmInfo in updateViews,
 * which can run again each time the row is reused for another alarm. Lazy getters look up the
 * child views once and make them non-clickable. Descendant focus is blocked, so the row itself
 * gets the clicks and key events. The enabled checkbox is the one child given its own click
 * listener: it writes the checked state into the alarm and asks MyAlarmManager to enable or
 * disable it asynchronously. The constructor sets a selector background and adds its padding to a
 * fixed padding of 20 pixels.
 */
package com.jalribex.alarmbase.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.utils.Utils;

@SuppressLint("NewApi")
public class AlarmListRow extends RelativeLayout {
    private TextView descriptionView;
    private TextView timeView;
    private TextView daysView;
    private CheckBox enabledView;
    private View dragView;

    public enum SelectionType {
        MULTI_SELECT, SELECTED_ITEM, NONE;
    };

    public AlarmListRow(Context context) {
        super(context);

        // Inflate this data into the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.main_row, this, true);
        
        // setViewBackground adds the drawable's padding on top of these values, so this call must
        // come before it.
        setPadding(20,20,20,20);
        setViewBackground(R.drawable.alarm_list_row_selector);
        
        
        // This stops the child views taking focus, so the row itself gets the events
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
    
    /**
     * Each branch below sets visibility both ways, because a reused row may still carry the state
     * of the alarm it showed before. alarm.description must not be null, since it is trimmed.
     */
    public void updateViews(final AlarmInfo alarm, final MyAlarmManager manager, boolean hideEnabled, boolean hideDragHandle, boolean isItemSelected, SelectionType selectionType) {
        // Set the selected state of the row; multi-select rows are never shown as selected
        if (isItemSelected) {
            // Example: isItemSelected true with SELECTED_ITEM or NONE gives a selected row. With
            // MULTI_SELECT, or with isItemSelected false, the row is not selected.
            if (selectionType == SelectionType.MULTI_SELECT)
                setSelected(false);
            else
                setSelected(true);
        } else
            setSelected(false);
           
        if (hideDragHandle) {
            getDragView().setVisibility(View.GONE);
        } else {
            getDragView().setVisibility(View.VISIBLE);
        }
        
        // A description of only whitespace counts as empty, and its view is hidden so it takes no
        // room.
        if ("".equals(alarm.description.trim())) {
            getDescriptionView().setVisibility(View.GONE);
        } else {
            getDescriptionView().setVisibility(View.VISIBLE);
            getDescriptionView().setText(alarm.description);
        }

        if (hideEnabled) {
            getEnabledView().setVisibility(View.GONE);
        } else {
            getEnabledView().setVisibility(View.VISIBLE);
            getEnabledView().setChecked(alarm.enabled);
            // Setting a click listener makes the checkbox clickable again after getEnabledView
            // turned that off. Each update replaces the listener, so it refers to the alarm
            // currently shown.
            getEnabledView().setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // While the alarm is going off, the checkbox is flipped back. The state
                    // written into the alarm and passed to the manager below is then the one it
                    // had before the click.
                    if (Utils.isAlarmGoingOff(alarm)) {
                        Utils.showCantEditAlarmWhileGoingOffToast(getContext());
                        ((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
                    }
                    alarm.enabled = ((CheckBox) v).isChecked();
                    if (alarm.enabled) {
                        manager.enableAlarmAsync(alarm, true, null, null);
                    } else {
                        manager.disableAlarmAsync(alarm, null, null);
                    }
                }
            });
        }
        
        // Set the time data
        getTimeView().setText(Utils.getTimeString(alarm.time, getContext()));
        getDaysView().setText(Utils.getDaysString(alarm.days, getContext()));
    }
    
    /**
     * Each getter finds its child once and caches it. The layout must already be inflated into
     * this row, as the constructor does.
     */
    public TextView getDescriptionView() {
        if (descriptionView == null) {
            descriptionView = (TextView) findViewById(R.id.main_alarm_description_text);
            descriptionView.setClickable(false);
        }
        return descriptionView;
    }

    public TextView getTimeView() {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.main_alarm_time_text);
            timeView.setClickable(false);
        }
        return timeView;
    }

    public TextView getDaysView() {
        if (daysView == null) {
            daysView = (TextView) findViewById(R.id.main_alarm_days_text);
            daysView.setClickable(false);
        }
        return daysView;
    }

    public CheckBox getEnabledView() {
        if (enabledView == null) {
            enabledView = (CheckBox) findViewById(R.id.main_alarm_enabled);
            enabledView.setClickable(false);
        }
        return enabledView;
    }
    
    public View getDragView() {
        if (dragView == null) {
            dragView = findViewById(R.id.drag_handle);
            dragView.setClickable(false);
        }
        return dragView;
    }

    // Sets the background drawable and adds its padding to the current padding
    @SuppressWarnings("deprecation")
    private void setViewBackground(int drawableId) {
        // Padding is read before the background is set, because setting a background can replace
        // the view's padding with the drawable's. The sum is applied afterwards. Example: a
        // padding of 20 and a drawable left padding of 4 give a left padding of 24.
        Drawable d = getContext().getResources().getDrawable(drawableId);
        Rect drawablePadding = new Rect();
        d.getPadding(drawablePadding);
        int top = getPaddingTop() + drawablePadding.top;
        int left = getPaddingLeft() + drawablePadding.left;
        int right = getPaddingRight() + drawablePadding.right;
        int bottom = getPaddingBottom() + drawablePadding.bottom;
        // setBackground exists only from Jelly Bean on, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(d);
        else
            setBackground(d);
        setPadding(left, top, right, bottom);
    }

}
