package com.jalribex.alarmbase.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistManager;

/**
 * Row view for one playlist, with a name and an optional delete handle.
 */
@SuppressLint("NewApi")
public class PlaylistListRow extends RelativeLayout {
    private TextView nameView;
    private View deleteView;
    private Runnable selectRow = new Runnable() {
        public void run() {
            setSelected(true);
        }
    };

    public enum SelectionType {
        MULTI_SELECT, SELECTED_ITEM, NONE;
    };

    public PlaylistListRow(Context context) {
        super(context);

        // Inflate this data into the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.playlist_manager_row, this, true);
        
        // The base padding must be set before the background, because setViewBackground adds the
        // drawable's padding to it.
        setPadding(20,20,20,20);
        setViewBackground(R.drawable.playlist_list_row_selector);
        
        
        // This stops the child views taking focus, so the row itself gets the events
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
    
    public void updateViews(final PlaylistInfo playlist, final PlaylistManager manager, boolean hideDeleteHandle, boolean isItemSelected, 
    		SelectionType selectionType, final Runnable onDelete) {
        // Set the selected state of the row; multi-select rows are never shown as selected. A
        // selecting still posted for the playlist this row showed before is dropped.
        removeCallbacks(selectRow);
        if (isItemSelected) {
            if (selectionType == SelectionType.MULTI_SELECT)
                setSelected(false);
            else {
            	// Selecting is posted to the UI queue, so it runs after this call returns.
            	post(selectRow);
            }
        } else
            setSelected(false);
           
        if (hideDeleteHandle) {
        	getDeleteView().setVisibility(View.GONE);
        } else {
        	getDeleteView().setVisibility(View.VISIBLE);
        	// onDelete must not be null whenever the delete handle is shown.
        	getDeleteView().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Deletes by name through the shared PlaylistManager instance, shows its
					// message, and then always runs onDelete.
					Result<Boolean> result = PlaylistManager.getInstance().deletePlaylist(playlist.getName());
					Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
					onDelete.run();
				}
			});
        }
        
        getNameView().setText(playlist.getName());
    }
    
    /**
     * Looked up once and made non-clickable, so clicks go to the row.
     */
    public TextView getNameView() {
        if (nameView == null) {
            nameView = (TextView) findViewById(R.id.playlist_manager_name);
            nameView.setClickable(false);
        }
        return nameView;
    }
    
    public View getDeleteView() {
    	if (deleteView == null) {
    		deleteView = findViewById(R.id.playlist_manager_delete);
    		deleteView.setClickable(false);
    	}
    	return deleteView;
    }

    // Sets the background drawable and adds its padding to the current padding
    @SuppressWarnings("deprecation")
    private void setViewBackground(int drawableId) {
        Drawable d = getContext().getResources().getDrawable(drawableId);
        Rect drawablePadding = new Rect();
        d.getPadding(drawablePadding);
        int top = getPaddingTop() + drawablePadding.top;
        int left = getPaddingLeft() + drawablePadding.left;
        int right = getPaddingRight() + drawablePadding.right;
        int bottom = getPaddingBottom() + drawablePadding.bottom;
        // setBackground exists only from API 16, so older versions use the deprecated call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(d);
        else
            setBackground(d);
        setPadding(left, top, right, bottom);
    }

}
