/*
 * Shows a filterable, name-sorted list of playlists in a dialog and reports the one tapped. show()
 * creates the container dialog fragment with the caller's listener. The container's view has a
 * filter text box and adds a PlaylistPickerDialog list fragment as a child, handing it the
 * listener and itself. Text typed in the box goes to the list adapter's Filter, which builds a
 * prefix-matched list and swaps it in on the UI thread. A tap dismisses the container and gives
 * the listener the playlist at that position in the currently filtered list.
 */
package com.jalribex.alarmbase.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.alarmbase.playlists.PlaylistList;
import com.jalribex.alarmbase.playlists.PlaylistManager;
import com.jalribex.android.utils.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PlaylistPickerDialog extends ListFragment {

  public static interface OnPlaylistPickedListener {
    public void playlistPicked(PlaylistInfo playlist);
  }

  /**
   * Set by the container when it creates this fragment; may be null, in which case a tap only
   * dismisses the dialog.
   */
  private OnPlaylistPickedListener listener;

  /**
   * The listener is stored on the container, which copies it to the list fragment in onCreateView,
   * so the list fragment gets it only when the dialog's view is built.
   */
  public static void show(FragmentManager fm, final String tag, final OnPlaylistPickedListener listener) {
    PlaylistPickerContainerDialogFragment d = new PlaylistPickerContainerDialogFragment();
    d.listener = listener;
    d.show(fm, tag);
  }

  /**
   * Null until onActivityCreated; the filter text watcher checks for this and ignores typing
   * before then.
   */
  PlaylistListAdapter adapter = null;
  /**
   * The dialog that holds this fragment, dismissed on a tap; set by the container before the child
   * transaction is committed.
   */
  private DialogFragment dialogContainer;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    adapter = new PlaylistListAdapter();
    try {
      // Setting the empty text and adapter is posted to the list view's queue, so it runs after
      // this callback returns; if getListView throws, the failure is only logged and the list gets
      // no adapter.
      getListView().post(new Runnable() {
        @Override
        public void run() {
          setEmptyText("There are no playlists!");
          setListAdapter(adapter);
        }
      });
    } catch (Exception e) {
      Logger.e("Tried to get the list view before it was instantiated", e);
    }
  }

  @Override
  public void onListItemClick(ListView lv, View v, int position, long id) {
    dialogContainer.dismiss();
    if (listener != null) {
      // position indexes the filtered list, so after typing "mo" the first row is the first
      // matching playlist, not the first playlist overall.
      listener.playlistPicked(adapter.getItem(position));
    }
    adapter.notifyDataSetChanged();
  }

  class PlaylistListAdapter extends BaseAdapter implements Filterable {

    private PlaylistManager manager = PlaylistManager.getInstance();
    /**
     * The adapter works on the list object the manager returns at construction time, and the sort
     * below reorders that object.
     */
    private PlaylistList playlistArray = manager.getPlaylists();
    private PlaylistList filteredPlaylistArray;
    private LayoutInflater inflater;

    public PlaylistListAdapter() {
      // Sorts by name with String.compareTo, so ordering is case-sensitive ("Zed" comes before
      // "alpha"), and null entries go to the end.
      Collections.sort(playlistArray, new Comparator<PlaylistInfo>() {
        @Override
        public int compare(PlaylistInfo lhs, PlaylistInfo rhs) {
          return lhs == null ? 1 : rhs == null ? -1 : lhs.getName().compareTo(rhs.getName());
        }
      });
      // The displayed list starts as a clone of the whole sorted list, so filtering can replace it
      // without changing playlistArray.
      filteredPlaylistArray = (PlaylistList) playlistArray.clone();
      // The inflater stays null if the fragment has no activity yet; getView tries again.
      if (getActivity() != null) {
        inflater = getActivity().getLayoutInflater();
      }
    }

    @Override
    public int getCount() {
      return filteredPlaylistArray.size();
    }

    @Override
    public PlaylistInfo getItem(int position) {
      return filteredPlaylistArray.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions in the current filtered list, so a playlist's id changes when the filter
      // changes.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (inflater == null) {
        if (getActivity() != null) {
          inflater = getActivity().getLayoutInflater();
        } else {
          // Without an activity there is no inflater, so the recycled view, possibly null, is
          // returned as it is.
          return convertView;
        }
      }
      ViewHolder holder;
      // New rows get a holder that caches the name TextView; recycled rows reuse the holder stored
      // in their tag.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.playlist_picker_row, null);
        holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.playlist_name);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.name.setText(getItem(position).getName());
      convertView.setTag(holder);
      return convertView;
    }

    class ViewHolder {
      TextView name;
    }

    @Override
    public Filter getFilter() {
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
          FilterResults results = new FilterResults();
          PlaylistList filtered;

          // No filter, just reset the list
          if (filterString == null || filterString.length() == 0) {
            Logger.i("Filtering playlists with null or empty");
            filtered = (PlaylistList) playlistArray.clone();
          } else {
            // Filtered list
            filtered = new PlaylistList();
            // Filter the list
            for (PlaylistInfo p : playlistArray) {
              // Matching is a case-insensitive prefix test in the English locale: the filter "mo"
              // keeps "Morning" and "mood" but not "Alarm Mo".
              if (p.getName().toLowerCase(Locale.ENGLISH)
                  .startsWith(filterString.toString().toLowerCase(Locale.ENGLISH))) {
                filtered.add(p);
              }
            }
            Logger.i("Filtering playlists using " + filterString + " gives us " + filtered.size()
                + " results");
          }

          // This runs on the filter's own thread, so the new list is handed on in the results and
          // publishResults puts it in place on the UI thread.
          results.values = filtered;
          results.count = filtered.size();
          return results;
        }

        @Override
        protected void publishResults(CharSequence filterString, FilterResults filterResults) {
          // Replaces the displayed list in one step on the UI thread, then redraws; getCount and
          // getItem read this field.
          filteredPlaylistArray = (PlaylistList) filterResults.values;
          PlaylistListAdapter.this.notifyDataSetChanged();
        }
      };
    }

  }

  /**
   * Hosts the filter box and the list fragment, and holds the listener passed to show() until its
   * view is created.
   */
  public static class PlaylistPickerContainerDialogFragment extends DialogFragment {

    private TextWatcher textChangeListener;
    private OnPlaylistPickedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.playlist_picker, container, false);
      getDialog().setTitle(R.string.playlist_picker_title);
      getDialog().setCancelable(true);
      setCancelable(true);
      final PlaylistPickerDialog playlistPicker = new PlaylistPickerDialog();
      playlistPicker.dialogContainer = this;
      playlistPicker.listener = listener;
      // The list fragment is added through the child fragment manager into the container view of
      // the inflated layout.
      getChildFragmentManager().beginTransaction().add(R.id.playlist_picker_container, playlistPicker).commit();
      textChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // adapter is null until the child's onActivityCreated runs, so characters typed before
          // then are not filtered.
          if (playlistPicker != null && playlistPicker.adapter != null) {
            playlistPicker.adapter.getFilter().filter(s);
          }
        }

        @Override
        public void afterTextChanged(Editable editable) {
          // Not used
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // Not used
        }
      };
      ((EditText) v.findViewById(R.id.playlist_picker_filter)).addTextChangedListener(textChangeListener);
      return v;
    }

    @Override
    public void onDestroyView() {
      // Removes the watcher from the text box; if the view or the box is missing, the exception is
      // logged and teardown continues.
      try {
        ((EditText) getView().findViewById(R.id.playlist_picker_filter)).removeTextChangedListener(textChangeListener);
      } catch (Exception e) {
        Logger.e("Error trying to remove the text change listener from the playlist filter EditText", e);
      }
      super.onDestroyView();
    }

  }
}
