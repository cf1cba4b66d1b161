/*
 * Hosts the playlist list and the playlist editor. The editor sits beside the list when the layout
 * has an editor container; otherwise it shares the list's container and stays hidden until a
 * playlist is opened. Callbacks from the list, the editor and the ringtone picker arrive through
 * the listener interfaces, and this class passes them on to the other fragment. A new playlist
 * starts from the name dialog, which adds it through the shared PlaylistManager and, on success,
 * tells the list and opens the editor. The activity finishes on resume while an alarm is going
 * off.
 */
package com.jalribex.alarmbase.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.AlarmGoneOffService;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.app.PlaylistBuilderDialog;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.background.PlaylistOpResultAdapter;
import com.jalribex.alarmbase.background.Result;
import com.jalribex.alarmbase.utils.Utils;

import java.util.List;

public class PlaylistManagerActivity extends BaseActivity
        implements PlaylistBuilderDialog.OnRingtonesPickedListener, PlaylistActionListener {

    PlaylistListFragment listFrag;
    private EditPlaylistFragment editorFrag;
    private PlaylistManager manager;
    private int editorContainerRes;
    private boolean isTwoPane = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_manager_activity);

        this.manager = PlaylistManager.getInstance();
        if (listFrag == null)
            listFrag = (PlaylistListFragment) getSupportFragmentManager().findFragmentById(
                    R.id.playlist_list_frag);

        // Two-pane mode depends only on whether the inflated layout contains the editor container,
        // so the choice of layout file decides the mode.
        isTwoPane = findViewById(R.id.playlist_edit_frag_container) != null;
        editorContainerRes =
                isTwoPane ? R.id.playlist_edit_frag_container : R.id.playlist_list_frag_container;

        // The editor is looked up by tag so that a fragment restored after recreation is reused
        // instead of a second one being added.
        editorFrag = (EditPlaylistFragment) getSupportFragmentManager().findFragmentByTag(
                "editor");

        if (editorFrag == null) {
            editorFrag = EditPlaylistFragment.newInstance(null);
            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction().add(editorContainerRes,
                            editorFrag, "editor");
            // In single-pane mode the editor shares the list's container, so it starts hidden and
            // is shown only when a playlist is opened.
            if (!isTwoPane) {
                ft = ft.hide(editorFrag);
            }
            ft.commit();
        } else if (!isTwoPane && !editorFrag.isHidden()) {
            // A restored editor in single-pane mode that is not hidden was showing, so the list is
            // hidden again.
            getSupportFragmentManager().beginTransaction().hide(listFrag).commit();
        }

        listFrag.setIsTwoPane(isTwoPane);
        editorFrag.setIsTwoPane(isTwoPane);
    }

    @Override
    public void onShouldShowAds(boolean shouldShowAds) {
        if (this.listFrag != null) {
            this.listFrag.onShouldShowAds(shouldShowAds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AlarmGoneOffService.isAlarmGoingOff()) {
            Utils.showCantEditPlaylistsWhileGoingOffToast(getApplicationContext());
            finish();
        }
    }

    /**
     * A null name means a new playlist. The name dialog is shown, and the editor opens only after
     * the add succeeds. Otherwise the named playlist is fetched from the manager.
     */
    void showEditor(String name) {
        if (name == null) {
            new CreatePlaylistNameDialog().show(getSupportFragmentManager(),
                    "dialog");
        } else {
            showEditor(this.manager.getPlaylist(name));
        }
    }

    private void showEditor(PlaylistInfo playlist) {
        if (editorFrag == null) {
            editorFrag = EditPlaylistFragment.newInstance(playlist.getName());
        } else {
            editorFrag.updatePlaylistView(playlist.getName());
        }
        if (!isTwoPane) {
            // Hiding the list and showing the editor go onto the back stack together, so Back
            // returns to the list. onPlaylistDeleted pops this same entry in single-pane mode.
            getSupportFragmentManager().beginTransaction().hide(listFrag).addToBackStack(null)
                    .show(editorFrag).commit();
        } else {
            updateEditorState(PlaylistListState.Selected);
        }
    }

    /**
     * Editor states are set only in two-pane mode, where the editor stays visible beside the list.
     */
    private void updateEditorState(PlaylistListState state) {
        if (isTwoPane && editorFrag != null) {
            editorFrag.setState(state);
        }
    }

    @Override
    public void onPlaylistEdited() {
        if (isTwoPane) {
            listFrag.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaylistDeleted() {
        if (isTwoPane) {
            // After a delete in two-pane mode nothing is left selected. If deleting the last
            // playlist leaves a count of 0, Empty is chosen instead of Unselected.
            if (manager.getPlaylistCount() > 0) {
                updateEditorState(PlaylistListState.Unselected);
            } else {
                updateEditorState(PlaylistListState.Empty);
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }
        // This runs in both modes so that the list drops the deleted playlist.
        listFrag.notifyDataSetChanged();
    }

    @Override
    public void onPlaylistMultiSelected(boolean isMultiSelected) {
        if (isTwoPane) {
            editorFrag.setState(isMultiSelected ? PlaylistListState.MultiSelect
                                    : PlaylistListState.Unselected);
        }
    }

    @Override
    public void ringtonesPicked(List<String> ringtones) {
        if (editorFrag != null) {
            editorFrag.ringtonesPicked(ringtones);
        }

    }

    /**
     * Asks for a playlist name and stays open until the manager reports a successful add. A
     * failure shows the result's message as a long toast and leaves the dialog open for another
     * try.
     */
    public static class CreatePlaylistNameDialog extends DialogFragment {

        Toast errorToast;
        PlaylistManager manager;

        PlaylistOpResultAdapter opResultAdapter = new PlaylistOpResultAdapter() {

            public void playlistAdded(Result<PlaylistInfo> result) {
                if (result.isSuccess()) {
                    CreatePlaylistNameDialog.this.dismiss();
                    ((PlaylistManagerActivity) getActivity()).listFrag.onPlaylistAdded(result
                            .getResult());
                    ((PlaylistManagerActivity) getActivity()).showEditor(result.getResult());
                } else {
                    // Any earlier error toast is cancelled so that repeated failed attempts do not
                    // queue up long toasts.
                    if (errorToast != null) {
                        errorToast.cancel();
                    }
                    errorToast =
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG);
                    errorToast.show();
                }
            };
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With cancelling turned off, the dialog closes only through Cancel or a successful
            // add.
            this.setCancelable(false);
            this.manager = PlaylistManager.getInstance();
            final EditText et = new EditText(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Enter Playlist Name");
            builder.setView(et);
            // This empty listener only makes the builder create the OK button. The real handler is
            // set in onShow, because the builder's button handling would close the dialog on every
            // click.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreatePlaylistNameDialog.this.dismiss();
                }
            });

            final AlertDialog d = builder.create();
            if (d != null) {
                // Replace the positive button's handler so the dialog stays open until the add succeeds
                d.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Each click starts a new add with its own progress dialog. The
                                // text goes in exactly as typed, with no check for an empty name
                                // here.
                                manager.addPlaylistAsync( new PlaylistInfo(et.getText().toString()),opResultAdapter,getAddPlaylistPd());
                            }
                        });
                    }
                });
            }

            return d;
        }

        final ProgressDialogFragment getAddPlaylistPd() {
            return ProgressDialogFragment.show(getFragmentManager(),
                    "Creating Playlist", "Please wait...");
        }
    }

    /**
     * Editor display states, which the activity sets only in two-pane mode.
     */
    public enum PlaylistListState {
        Selected,
        MultiSelect,
        Unselected,
        Empty
    };
}
