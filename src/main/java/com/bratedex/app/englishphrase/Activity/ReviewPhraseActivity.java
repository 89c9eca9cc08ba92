/*
 * Shows a list of phrases from the englishphrase table, either one block of 20 ids or the rows
 * with flag = 1, narrowed by a stored display type, and highlights and plays a row's audio when it
 * is tapped or during auto play. Auto play is a chain of three runnables on one Handler:
 * autoPlayNext picks the row, selectItemRunnable checks and scrolls to it, and playCurrentRunnable
 * highlights it and plays its audio. After that, playbackCallback posts autoPlayNext again once
 * intervalMillis has passed. The loop and its controls share the fields autoPlaying,
 * autoPlayIndex, selectedPosition, repeatEnabled, shuffleEnabled and intervalMillis, and
 * stopAutoPlay removes every pending step. Filter changes and onResume send a local
 * RELOAD_LIST_REVIEW broadcast, and reloadReceiver answers it by rebuilding the query through
 * reloadCursor.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.englishphrase.R;
import com.bratedex.app.englishphrase.Utils.MyJNIService;

import java.util.ArrayList;
import java.util.Random;

import ads.BannerActivity;
import adapters.PhraseCursorAdapter;
import listeners.ClearListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import utils.AppUtils;
import utils.AudioPlayer;
import utils.DatabaseManager;
import helpers.DisplayHelper;
import helpers.PhraseHighlighter;
import utils.PrefsHelper;

/**
 * The activity is its own click, bottom navigation and audio focus listener. onCreate registers it
 * for the flag, filter, audio and display buttons, for the bottom navigation, and in the audio
 * focus request. The back button has a separate listener that only finishes.
 */
public class ReviewPhraseActivity extends BannerActivity implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener, AudioManager.OnAudioFocusChangeListener {


    private AudioManager audioManager;
    /**
     * Fetched from DatabaseManager in onCreate and again on every reloadCursor call. Both queries
     * read the englishphrase table through it.
     */
    private SQLiteDatabase database;
    ListView listView;
    ImageButton flagButton;
    ImageButton filterButton;
    boolean audioEnabled;
    ImageButton audioButton;
    Context context;
    /**
     * Group number read from the launching intent. A value above zero selects ids (group-1)*20+1
     * to group*20, so group 3 gives ids 41 to 60. Zero or less lists the rows with flag = 1 and
     * hides the flag and filter buttons.
     */
    private int group = 0;
    /**
     * Column name taken from the language preference. It is inserted directly into every SELECT
     * and used to read the translated text. It defaults to en.
     */
    String language = "";
    ArrayList phraseList;
    PhraseCursorAdapter cursorAdapter;
    TextView emptyText;
    View emptyView;
    private View footerView;
    /**
     * Starts from the flag extra and flips on each flag button tap. It decides both the icon and
     * the type sent to updatePracticeFlag.
     */
    boolean flagged = false;
    TextView intervalText;
    SeekBar intervalSeekBar;
    Button okButton, cancelButton;
    /**
     * Delay before each auto play step, in milliseconds. onCreate and the interval dialog set it
     * to the stored seconds times 1000.
     */
    private int intervalMillis = 3000;
    private Handler handler;
    /**
     * Current row of the sequential loop. Starting auto play sets it to -1, so the first step
     * lands on row 0.
     */
    private int autoPlayIndex = 0;
    boolean repeatEnabled = false;
    boolean shuffleEnabled = false;
    ImageButton backButton;
    ImageButton displayButton;
    boolean screenOn = false;
    PhraseHighlighter highlighter;
    BottomNavigationView bottomNav;
    PopupMenu popupMenu;
    AlertDialog intervalDialog;
    private boolean autoPlaying = false;
    /**
     * Row that selectItemRunnable and playCurrentRunnable act on. Only autoPlayNext writes it.
     */
    int selectedPosition = 0;
    /**
     * First step of the loop, which chooses the next row. It returns at once when autoPlaying is
     * false, so a post left over after stopping does nothing.
     */
    Runnable autoPlayNext = new Runnable() {
        @Override
        public void run() {

            if (isAutoPlaying()== false){
                return;
            }

            // Auto play starts only with at least 3 rows, so count is positive when the loop
            // begins. A random index is drawn on every step, and only shuffle mode uses it.
            int count = listView.getAdapter().getCount();
            Random shuffleRandom = new Random();
            int index = shuffleRandom.nextInt(count);
            if (isShuffleEnabled()) {
                // shuffle mode picks a random row without moving the sequential index
                selectedPosition = index;
            } else {
                if (isRepeatEnabled()) {
                    // With repeat on, the index wraps around: with 5 rows, index 4 goes back to 0,
                    // and any other index moves up by one.
                    if (count == autoPlayIndex + 1) {
                        autoPlayIndex = 0;
                    } else {
                        autoPlayIndex = autoPlayIndex + 1;
                    }
                } else {
                    // Without repeat, the loop ends after the last row has played. With 5 rows, an
                    // index of 4 stops auto play here, and no row is replayed.
                    if (count == autoPlayIndex + 1) {
                        stopAutoPlay();
                        return;
                    }
                    autoPlayIndex = autoPlayIndex + 1;
                }
                selectedPosition = autoPlayIndex;
            }

            // Selection runs as its own message on handler, so stopAutoPlay can remove it before
            // it runs.
            handler.post(selectItemRunnable);

        }
    };

    /**
     * Checks the chosen row and scrolls it into view. It then blocks the handler's thread for one
     * second and posts playCurrentRunnable 100 ms later, so the scroll and the child view lookup
     * run in separate messages.
     */
    Runnable selectItemRunnable = new Runnable() {
        @Override
        public void run() {


            listView.setItemChecked(selectedPosition, true);
            // Perform auto-scroll
            listView.setSelection(selectedPosition);
            listView.setSelected(true);

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.postDelayed(playCurrentRunnable, 100);
        }

    };

    /**
     * Finds the on-screen view for selectedPosition, highlights it with either the English or the
     * translated text, and plays the row's audio. playbackCallback is handed over only while auto
     * playing, and it is what schedules the next step. If anything here throws, the exception is
     * printed, no callback is passed, and the loop does not move on.
     */
    Runnable playCurrentRunnable = new Runnable() {
        @Override
        public void run() {

            try {

                boolean isBottom = false;
                int currentPosition = selectedPosition;

                // Get the last visible item position in the ListView
                int lastVisibleItemPosition = listView.getLastVisiblePosition();

                int relativePosition;

                // isBottom becomes true only when the selected row is the last visible one and its
                // view reaches or passes the list's bottom edge. The highlighter receives it
                // together with the text.
                if (currentPosition == lastVisibleItemPosition) {
                    // The current item is at the bottom
                    relativePosition = listView.getChildCount() - 1;
                    if (listView.getChildAt(relativePosition).getBottom() >= listView.getHeight()) {
                        // The current item reaches the bottom edge
                        isBottom = true;
                    }
                }
                // load item data at selected position
                cursorAdapter.getCursor().moveToPosition(selectedPosition);
                int indxOfList;
                // Check if the last item in the list is visible and fully inside the list
                if (listView != null && listView.getAdapter() != null) {
                    // The child index is the row position minus the first visible position, minus
                    // one more unless the list's last row is visible and fully inside. With row 3
                    // first visible and row 5 selected, this gives child 2 at the end of the list
                    // and child 1 elsewhere. A negative result is clamped to 0 below.
                    if (listView.getChildAt(listView.getChildCount() - 1) != null &&
                            listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 &&
                            listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) {

                        // Calculate the relative position of the current item
                        indxOfList = selectedPosition - listView.getFirstVisiblePosition();

                    } else {
                        // Calculate the relative position of the current item
                        indxOfList = selectedPosition - listView.getFirstVisiblePosition() - 1;

                    }
                } else {
                    // Calculate the relative position of the current item
                    indxOfList = selectedPosition - listView.getFirstVisiblePosition() - 1;

                }

                // can not hightlight -ve index
                if (indxOfList < 0) indxOfList = 0;


                // if a row is highlighted, remove it
                if (highlighter.isHighlighted()) highlighter.clear();


                // When the display preference is false, the highlight shows the en column.
                // Otherwise it shows the column named by language.
                if (!PrefsHelper.getBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", true)) {
                    highlighter.highlight(listView.getChildAt(indxOfList), cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndex("en")), isBottom);
                } else {
                    highlighter.highlight(listView.getChildAt(indxOfList), cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndex(language)), isBottom);
                }


                if (audioEnabled) {
                    try {
                        // The sound comes from the row's data blob, passed through
                        // MyJNIService.PlayBuffer after initialize. Both Error and Exception are
                        // caught, so a failing call skips the sound without ending the activity.
                        MyJNIService.initialize();
                        byte[] bits = MyJNIService.PlayBuffer(cursorAdapter.getCursor().getBlob(cursorAdapter.getCursor().getColumnIndex("data")));

                        // Only auto play passes playbackCallback. A null callback means no next
                        // step is scheduled after this row.
                        if (isAutoPlaying()) {
                            AudioPlayer.getInstance().play(bits, (Activity) context, playbackCallback);
                        } else {
                            AudioPlayer.getInstance().play(bits, (Activity) context, null);
                        }

                    } catch (Error e) {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    /**
     * Passed to AudioPlayer while auto playing. When onClear runs and auto play is still on, the
     * next step is posted intervalMillis later; with the default 3000, the next row is chosen 3
     * seconds after onClear. autoPlayNext is posted only from here and from the auto play menu
     * entry.
     */
    final ClearListener playbackCallback = new ClearListener() {
        @Override
        public void onClear() {
            if (isAutoPlaying()) {
                handler.postDelayed(autoPlayNext, intervalMillis);
            }
        }
    };


    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    // Shows the dialog for choosing the auto play interval
    private void showIntervalDialog(Context ctx, MenuItem item) {
        // Builds a new dialog on each call and stores its views in fields, so the OK and cancel
        // listeners act on the latest one. item is the popup entry whose title is rewritten on OK.
        try {

            PreferenceManager.getDefaultSharedPreferences(ctx);
            // Inflate the layout for the dialog
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View dialogView = inflater.inflate(R.layout.layout_auto_play_interval, null);

            // Create the alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(dialogView);
            builder.setCancelable(true);

            // Initialize the dialog view components
            intervalText = dialogView.findViewById(R.id.intervalText);
            intervalSeekBar = dialogView.findViewById(R.id.intervalSeekBar);
            okButton = dialogView.findViewById(R.id.okButton);
            cancelButton = dialogView.findViewById(R.id.cancelButton);

            // Create the alert dialog
            intervalDialog = builder.create();


            // The seek bar is zero based with one step per second. A stored 3 shows progress 2,
            // and progress 4 means 5 seconds.
            int seconds = PrefsHelper.getInt(context, "pref_play_audio_interval_time", 3);


            // Set up the seek bar listener
            intervalText.setText(seconds + " seconds");
            intervalSeekBar.setProgress(seconds - 1);
            intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the interval text when the seek bar progress changes
                    intervalText.setText((progress + 1) + " seconds");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            // Set up the button click listeners
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK saves the chosen seconds, retitles the popup entry and updates
                    // intervalMillis at once, so a running loop uses the new delay from its next
                    // callback. For example, progress 4 gives 5 seconds and 5000 ms.
                    int selectedInterval = intervalSeekBar.getProgress() + 1;
                    PrefsHelper.putInt(context, "pref_play_audio_interval_time", selectedInterval);

                    item.setTitle(getResources().getString(R.string.auto_play_interval) + ": " + selectedInterval + " " + getResources().getString(R.string.seconds));

                    intervalMillis = selectedInterval * 1000;
                    // Dismiss the dialog
                    try {
                        if (intervalDialog.isShowing()) intervalDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (intervalDialog.isShowing()) intervalDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Show the dialog
            if (intervalDialog != null && !((Activity) context).isFinishing()) {
                // The dialog is shown only while this activity is not finishing.
                intervalDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Drops the ListView's checked state and selected flag, then requests layout so the rows
     * redraw unchecked. It does not touch the highlighter, which stopAutoPlay and onPause clear.
     */
    void clearSelection() {
        try {
            if (listView != null) {
                listView.clearChoices(); // Clear all choices in the ListView

                int position = listView.getCheckedItemPosition();
                listView.setItemChecked(position, false); // Uncheck the item

                listView.setSelected(false);

                listView.requestLayout(); // Request a layout to refresh the ListView
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every loop step and callback reads this flag. Clearing it alone leaves posted messages in
     * place; stopAutoPlay also removes them.
     */
    public void setAutoPlaying(boolean autoPlaying) {
        this.autoPlaying = autoPlaying;
    }

    /**
     * Back finishes without setting a result, while home sets RESULT_OK first. The audio item
     * opens the auto play settings popup rather than starting play. The method always returns
     * true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.action_back) {
            finish();
        } else if (itemId == R.id.action_home) {
            // handle home button press
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else if (itemId == R.id.action_audio) {
            // The banner is hidden while the popup is open. adVisibilityListener shows it again on
            // dismiss.
            AdView adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            // Any running loop is stopped and every pending handler message removed before the
            // popup opens, so opening the menu never leaves a loop running behind it.
            setAutoPlaying(false);
            clearSelection();
            item.setIcon(R.drawable.ic_play);
            item.setTitle("Auto Play");
            AudioPlayer.getInstance().stop();

            if (handler != null) {
                handler.removeCallbacks(autoPlayNext); // remove the most recent message
                handler.removeCallbacks(selectItemRunnable); // remove the most recent message
                handler.removeCallbacks(playCurrentRunnable); // remove the most recent message
                handler.removeCallbacksAndMessages(null);
            }

            popupMenu = new PopupMenu(context, findViewById(R.id.action_audio));
            popupMenu.inflate(R.menu.autoplay_setting);

            // Defaults must match those used elsewhere: repeat on, shuffle off, screen kept on.
            // The running loop reads these fields; the popup's toggles update them with the
            // preferences.
            repeatEnabled = PrefsHelper.getBoolean(context, "PREF_AUDIO_REPEAT", true);
            shuffleEnabled = PrefsHelper.getBoolean(context, "PREF_AUDIO_SHUTTLE", false);
            screenOn = PrefsHelper.getBoolean(context, "PREF_SCREEN_ON", true);


            if (screenOn) {
                // Popup items are addressed by position: 1 is the interval entry, 2 keep screen
                // on, 3 repeat and 4 shuffle. The item order in autoplay_setting must keep these
                // indexes.
                popupMenu.getMenu().getItem(2).setChecked(true);
            } else {
                popupMenu.getMenu().getItem(2).setChecked(false);
            }

            if (isRepeatEnabled()) {
                popupMenu.getMenu().getItem(3).setChecked(true);
            } else {
                popupMenu.getMenu().getItem(3).setChecked(false);
            }

            if (isShuffleEnabled()) {
                popupMenu.getMenu().getItem(4).setChecked(true);
            } else {
                popupMenu.getMenu().getItem(4).setChecked(false);
            }
            // The interval entry's title shows the stored seconds, which default to 3.
            int seconds = PrefsHelper.getInt(context, "pref_play_audio_interval_time", 3);

            popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.auto_play_interval) + ": " + seconds + " " + getResources().getString(R.string.seconds));

            // Show the menu
            popupMenu.show();

            // Set an item click listener
            popupMenu.setOnMenuItemClickListener(popupMenuListener);

            popupMenu.setOnDismissListener(adVisibilityListener);
        }
        return true;
    }

    // Shows the banner again when the auto play menu is dismissed
    PopupMenu.OnDismissListener adVisibilityListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu popupMenu) {

            AdView adView = findViewById(R.id.adView);
            if (adView != null) {
                // Subscribers keep the banner hidden after the popup closes.
                if (!AppUtils.isSubscribed(context)) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    // Define the item click listener
    PopupMenu.OnMenuItemClickListener popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every case returns false. The toggle cases flip the check mark and write the
            // preference; repeat and shuffle also update the field the running loop reads.
            int id = item.getItemId();
            switch (id) {
                case R.id.auto_play:

                    // With no list or fewer than 3 rows, auto play is refused with a toast.
                    if (listView == null || listView.getCount() < 3) {
                        AppUtils.showToast(context, "Need at least 3 items in list");
                        return false;
                    }
                    AppUtils.showToast(context, "Starting auto play");
                    setAutoPlaying(true);
                    audioEnabled = true;
                    audioButton.setImageResource(R.drawable.ic_speaker);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_ENABLE_IN_REVIEW", true);
                    // -1 makes the first autoPlayNext advance to row 0 in sequential mode. The
                    // first row plays after one full interval, not at once.
                    autoPlayIndex = -1;

                    // Queued steps from an earlier run are removed first, so only one chain runs.
                    if (handler != null) {
                        handler.removeCallbacks(autoPlayNext); // remove the most recent message
                        handler.removeCallbacks(selectItemRunnable); // remove the most recent message
                        handler.removeCallbacks(playCurrentRunnable); // remove the most recent message
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(autoPlayNext, intervalMillis);
                    }
                    audioEnabled = true;
                    audioButton.setImageResource(R.drawable.ic_speaker);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_ENABLE_IN_REVIEW", true);
                    // Bottom navigation item 2 is the audio entry. stopAutoPlay resets the same
                    // index back to the play icon and title.
                    MenuItem item1 = bottomNav.getMenu().getItem(2);
                    item1.setIcon(R.drawable.ic_pause);
                    item1.setTitle("Playing...");

                    return false;

                case R.id.play_interval_time:

                    // Passes the clicked item so OK can rewrite its title with the new seconds.
                    showIntervalDialog(ReviewPhraseActivity.this.context, item);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(ReviewPhraseActivity.this.context));

                    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                            return false;
                        }
                    });

                    return false;

                case R.id.shuttle_play:
                    // The preference and the field the running loop reads change together.
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PrefsHelper.putBoolean(context, "PREF_AUDIO_SHUTTLE", false);
                    } else {
                        item.setChecked(true);
                        PrefsHelper.putBoolean(context, "PREF_AUDIO_SHUTTLE", true);
                    }
                    shuffleEnabled = item.isChecked();

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(context));

                    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                            return false;
                        }
                    });

                    return false;

                case R.id.auto_play_repeat:

                    if (item.isChecked()) {
                        item.setChecked(false);
                        PrefsHelper.putBoolean(context, "PREF_AUDIO_REPEAT", false);
                    } else {
                        item.setChecked(true);
                        PrefsHelper.putBoolean(context, "PREF_AUDIO_REPEAT", true);
                    }
                    // repeatEnabled follows the new check mark, so a loop already running wraps or
                    // stops by it on its next step.
                    repeatEnabled = item.isChecked();
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(context));

                    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                            return false;
                        }
                    });

                    return false;

                case R.id.on_screen:
                    if (item.isChecked()) {
                        item.setChecked(false);
                        PrefsHelper.putBoolean(context, "PREF_SCREEN_ON", false);
                        // Keep screen on acts on the window immediately. onCreate reapplies it
                        // from PREF_SCREEN_ON on the next start.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        item.setChecked(true);
                        PrefsHelper.putBoolean(context, "PREF_SCREEN_ON", true);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    item.setActionView(new View(context));

                    item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem menuItem) {
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                            return false;
                        }
                    });
                    return false;

                default:
                    return false;
            }
        }
    };

    /**
     * Removes every pending message on handler, clears the highlight, clears autoPlaying, and
     * resets bottom navigation item 2 to the play icon. Pause, audio focus loss, orientation
     * change, row taps and the filter, audio and display buttons call it. autoPlayNext also calls
     * it after the last row has played without repeat.
     */
    public void stopAutoPlay() {
        try {
            if (handler != null) {
                handler.removeCallbacks(autoPlayNext); // remove the most recent message
                handler.removeCallbacks(playCurrentRunnable);
                handler.removeCallbacks(selectItemRunnable);
                handler.removeCallbacksAndMessages(null);
                if (highlighter != null) highlighter.clear();
            }

            setAutoPlaying(false);

            if (bottomNav != null) {
                Menu bottomNavMenu = bottomNav.getMenu();

                MenuItem item = bottomNavMenu.getItem(2);
                item.setIcon(R.drawable.ic_play);
                item.setTitle("Auto Play");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the query from the stored display type and group, sets the empty text, and gives
     * the new cursor to the adapter. It repeats the query rules in onCreate, so the two must
     * change together.
     */
    void reloadCursor() {
        try {

            String sql = "";
            database = DatabaseManager.getInstance().getDatabase(context);

            // Type 1 keeps rows with isremember = 0, type 0 keeps rows with isremember = 1, and
            // type 2 keeps every row in the group. When group is below 1, all three types list
            // rows with flag = 1. For example, type 1 with group 2 asks for ids 21 to 40 with
            // isremember = 0.
            int displayType = PrefsHelper.getInt(context, "pref_display_type", 2);
            switch (displayType) {
                case 1:
                    if (group < 1) {
                        sql = "SELECT _id, en, " + language + ", " + "flag ,isremember,data FROM englishphrase where flag = 1  ORDER by _id ASC ";
                    } else {
                        int grpIndx = (group - 1) * 20;
                        sql = "SELECT _id, en, " + language + ", " + "flag"
                                + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                                + " (_id >= " + (grpIndx + 1) + ") AND "
                                + " (_id <= " + (grpIndx + 20) + ") AND "
                                + "(isremember = 0)"
                                + " ORDER by _id ASC";
                    }

                    emptyText.setText("No Phrases marks as \"not STUDIED\"");
                    break;
                case 0:
                    if (group < 1) {
                        sql = "SELECT _id, en, " + language + ", " + "flag" + " ," + "isremember" + "," + "data" + " FROM englishphrase where flag = 1  ORDER by _id ASC ";
                    } else {
                        int grpIndx = (group - 1) * 20;
                        sql = "SELECT _id, en, " + language + ", " + "flag"
                                + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                                + " (_id >= " + (grpIndx + 1) + ") AND "
                                + " (_id <= " + (grpIndx + 20) + ") AND "
                                + "(isremember = 1)"
                                + " ORDER by _id ASC";
                    }
                    emptyText.setText("No phrases marks as \"STUDIED\" ");
                    break;
                case 2:
                    if (group < 1) {
                        sql = "SELECT _id, en, " + language + ", " + "flag" + " ," + "isremember" + "," + "data" + " FROM englishphrase where flag = 1 ORDER by _id ASC ";
                    } else {
                        int grpIndx = (group - 1) * 20;
                        sql = "SELECT _id, en, " + language + ", " + "flag"
                                + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                                + " (_id >= " + (grpIndx + 1) + ") AND "
                                + " (_id <= " + (grpIndx + 20) + ")"
                                + " ORDER by _id ASC";
                    }
                    emptyText.setText("No Phrases");
                    break;
            }

            Cursor cursorMain = database.rawQuery(sql, null);

            // Returns before the swap when the adapter does not exist. changeCursor then hands the
            // adapter the new rows, and notifyDataSetChanged redraws them.
            if (cursorMain == null || cursorAdapter == null) return;

            cursorAdapter.changeCursor(cursorMain);
            cursorAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isAutoPlaying() {
        return autoPlaying;
    }

    /**
     * Reloads the list on each RELOAD_LIST_REVIEW broadcast. The filter menu and onResume send it.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("RELOAD_LIST_REVIEW");
            reloadCursor();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 with RESULT_OK closes this screen and passes RESULT_OK on to its
        // caller, the same result the home item gives.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // AudioManager's focus loss codes are negative and its gains positive, so any loss,
        // transient or not, stops auto play and clears the selection. Regaining focus does not
        // restart play.
        if (focusChange <= 0) {
            // LOSS -> PAUSE
            if (isAutoPlaying()) {
                stopAutoPlay();
            }
            clearSelection();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            // Opening the filter stops play first. It then checks the menu item whose index equals
            // the stored type, so filter_menu must list studied, not studied and all in that
            // order.
            case R.id.button_filter:
                if (isAutoPlaying()) {
                    stopAutoPlay();
                }
                clearSelection();
                // Create a new PopupMenu, passing in the context and the view
                PopupMenu popupMenu = new PopupMenu(context, v);

                // Inflate the menu resource
                popupMenu.inflate(R.menu.filter_menu);

                int displayType = PrefsHelper.getInt(context, "pref_display_type", 2);
                popupMenu.getMenu().getItem(displayType).setChecked(true);

                // Show the menu
                popupMenu.show();

                // Set an item click listener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.show_not_studied:
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);

                                // Each choice stores its type and broadcasts RELOAD_LIST_REVIEW,
                                // which reloadReceiver turns into a reloadCursor call.
                                PrefsHelper.putInt(context, "pref_display_type", 1);

                                Intent intent1 = new Intent("RELOAD_LIST_REVIEW");
                                intent1.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                                Toast.makeText(context, "only show NOT STUDIED ", Toast.LENGTH_SHORT).show();

                                return true;

                            case R.id.show_studied:
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);

                                PrefsHelper.putInt(context, "pref_display_type", 0);

                                Intent intent2 = new Intent("RELOAD_LIST_REVIEW");
                                intent2.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

                                Toast.makeText(context, "only show STUDIED ", Toast.LENGTH_SHORT).show();
                                return true;

                            case R.id.show_all:
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);

                                PrefsHelper.putInt(context, "pref_display_type", 2);

                                Intent intent3 = new Intent("RELOAD_LIST_REVIEW");
                                intent3.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);

                                Toast.makeText(context, "Show ALL", Toast.LENGTH_SHORT).show();
                                return true;

                            default:
                                return false;
                        }
                    }
                });
                break;
            case R.id.button_flag:
                // type is 1 when the group becomes flagged and 0 when it is unflagged. This is
                // passed with the group to updatePracticeFlag.
                int type = 0;
                if (flagged) {
                    flagged = false;
                    flagButton.setImageResource(R.drawable.ic_flag_line);
                } else {
                    type = 1;
                    flagged = true;
                    flagButton.setImageResource(R.drawable.ic_flag);
                }

                // The flag change is written immediately on each tap, with the group number and
                // the new type.
                DatabaseManager.getInstance().updatePracticeFlag("Review",type,group);
                break;
            case R.id.button_audio:
                if (isAutoPlaying()) {
                    stopAutoPlay();
                }
                clearSelection();
                // The choice is saved under PREF_AUDIO_ENABLE_IN_REVIEW, which onCreate reads to
                // restore it. Starting auto play switches it back on.
                if (audioEnabled) {
                    audioEnabled = false;
                    audioButton.setImageResource(R.drawable.ic_speaker_mute);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_ENABLE_IN_REVIEW", audioEnabled);
                } else {
                    audioEnabled = true;
                    audioButton.setImageResource(R.drawable.ic_speaker);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_ENABLE_IN_REVIEW", audioEnabled);
                }

                break;
            case R.id.button_display:
                if (isAutoPlaying()) {
                    stopAutoPlay();
                }
                clearSelection();
                // Flips which text the highlight uses: true shows the language column and false
                // the en column. The rows are redrawn afterwards.
                if (PrefsHelper.getBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", true)) {
                    PrefsHelper.putBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", false);
                    DisplayHelper.updateDisplay(displayButton, language);
                } else {
                    PrefsHelper.putBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", true);
                    displayButton.setImageResource(R.drawable.ic_text_show_white);
                }

                if (cursorAdapter != null) {
                    cursorAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // A change to either landscape or portrait stops auto play and clears the selection. Other
        // orientation values are ignored.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isAutoPlaying()) {
                stopAutoPlay();
            }
            clearSelection();
        }
    }

    /**
     * Sets the theme and layout, reads preferences and extras, builds the first query and adapter,
     * wires the listeners, and registers reloadReceiver. handler is created here, which the auto
     * play runnables depend on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Theme value 2 picks the dark style and layout, and later a white title. Any other value
        // uses the default style with a blue title.
        String theme = sharedPref.getString("theme_preference_updated", "1");
        if (theme.equals("2")) {
            setTheme(R.style.AppTheme0);
            setContentView(R.layout.activity_review_phrase_black);
        } else {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_review_phrase);
        }
        flagButton = findViewById(R.id.button_flag);
        filterButton = findViewById(R.id.button_filter);
        flagButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);

        flagButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        context = this;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested once here and abandoned in onDestroy. Loss notifications arrive
        // in onAudioFocusChange.
        audioManager.requestAudioFocus(ReviewPhraseActivity.this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // load the translation language
        language = sharedPref.getString("language_preference", "en");
        // Stored seconds times 1000, so the default 3 gives 3000 ms.
        intervalMillis = PrefsHelper.getInt(context, "pref_play_audio_interval_time", 3) * 1000;
        screenOn = PrefsHelper.getBoolean(context, "PREF_SCREEN_ON", true);

        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        handler = new Handler();

        bottomNav = findViewById(R.id.bottom_navigation_phrase_review);
        bottomNav.setOnNavigationItemSelectedListener(ReviewPhraseActivity.this);


        Bundle data = getIntent().getExtras();
        // getExtras is used without a check, so the launching intent must carry the group and flag
        // extras.
        group = data.getInt("group");
        int flag = data.getInt("flag");
        if (flag == 0) {
            flagged = false;
            flagButton.setImageResource(R.drawable.ic_flag_line);
        } else {
            flagged = true;
            flagButton.setImageResource(R.drawable.ic_flag);
        }

        TextView titleLabel = findViewById(R.id.text_view_title_review);
        if (group > 0) {
            // The title shows the id range; for example, group 2 gives 21 -> 40. Otherwise the
            // remember title is used and the flag and filter buttons are hidden.
            int grpIndx = (group - 1) * 20;
            titleLabel.setText(getResources().getString(R.string.phrases_fragment_title) + " " + (grpIndx + 1) + " -> " + (grpIndx + 20));
        } else {
            titleLabel.setText(this.context.getString(R.string.remember));
            ImageButton filterButton = findViewById(R.id.button_filter);
            if (filterButton != null) filterButton.setVisibility(View.GONE);
            flagButton.setVisibility(View.GONE);
        }
        if (theme.equals("2")) {
            titleLabel.setTextColor(getResources().getColor(R.color.white));
        } else {
            titleLabel.setTextColor(getResources().getColor(R.color.blue_primary));
        }

        audioButton = findViewById(R.id.button_audio);
        audioButton.setVisibility(View.VISIBLE);

        audioButton.setOnClickListener(this);
        // Audio defaults to on, and the button icon follows the stored value.
        audioEnabled = PrefsHelper.getBoolean(this.context, "PREF_AUDIO_ENABLE_IN_REVIEW", true);

        if (audioEnabled) {
            audioButton.setImageResource(R.drawable.ic_speaker);
        } else {
            audioButton.setImageResource(R.drawable.ic_speaker_mute);
        }


        backButton = findViewById(R.id.button_back_repeat);
        displayButton = findViewById(R.id.button_display);

        // A false display preference sets the button through DisplayHelper for the language. True
        // shows the text icon.
        if (!PrefsHelper.getBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", true)) {
            DisplayHelper.updateDisplay(displayButton, language);
        } else {
            displayButton.setImageResource(R.drawable.ic_text_show_white);
        }
        displayButton.setOnClickListener(this);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        highlighter = new PhraseHighlighter(this);
        listView = findViewById(R.id.fragment_browser_list);

        footerView = LayoutInflater.from(this).inflate(R.layout.footer_layout, null);

        phraseList = new ArrayList();
        emptyText = findViewById(R.id.emptyText);
        database = DatabaseManager.getInstance().getDatabase(context);

        String sql;

        // Uses the same query rules as reloadCursor.
        int displayType = PrefsHelper.getInt(this.context, "pref_display_type", 2);
        switch (displayType) {
            case 1:
                if (group < 1) {
                    sql = "SELECT _id, en, " + language + ", " + "flag ,isremember,data FROM englishphrase where flag = 1  ORDER by _id ASC ";
                } else {
                    int grpIndx = (group - 1) * 20;
                    sql = "SELECT _id, en, " + language + ", " + "flag"
                            + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                            + " (_id >= " + (grpIndx + 1) + ") AND "
                            + " (_id <= " + (grpIndx + 20) + ") AND "
                            + "(isremember = 0)"
                            + " ORDER by _id ASC";
                }
                emptyText.setText("No Phrases marks as \"not STUDIED\"");
                break;
            case 0:
                if (group < 1) {
                    sql = "SELECT _id, en, " + language + ", " + "flag" + " ," + "isremember" + "," + "data" + " FROM englishphrase where flag = 1  ORDER by _id ASC ";
                } else {
                    int grpIndx = (group - 1) * 20;
                    sql = "SELECT _id, en, " + language + ", " + "flag"
                            + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                            + " (_id >= " + (grpIndx + 1) + ") AND "
                            + " (_id <= " + (grpIndx + 20) + ") AND "
                            + "(isremember = 1)"
                            + " ORDER by _id ASC";
                }
                emptyText.setText("No phrases marks as \"STUDIED\" ");
                break;
            case 2:
                if (group < 1) {
                    sql = "SELECT _id, en, " + language + ", " + "flag" + " ," + "isremember" + "," + "data" + " FROM englishphrase where flag = 1 ORDER by _id ASC ";
                } else {
                    int grpIndx = (group - 1) * 20;
                    sql = "SELECT _id, en, " + language + ", " + "flag"
                            + " , " + "isremember" + "," + "data" + " FROM englishphrase where "
                            + " (_id >= " + (grpIndx + 1) + ") AND "
                            + " (_id <= " + (grpIndx + 20) + ")"
                            + " ORDER by _id ASC";
                }
                emptyText.setText("No Phrases");
                break;
            default:
                sql = "";
        }

        Cursor cursor = database.rawQuery(sql, null);
        // The adapter receives the language column and the group for drawing rows. listView shows
        // emptyText when the cursor has no rows.
        cursorAdapter = new PhraseCursorAdapter(this, cursor, language, group);

        listView.setAdapter(cursorAdapter);

        emptyView = findViewById(R.id.emptyText);
        listView.setEmptyView(emptyView);

        // A tap stops any auto play and clears the selection. If no highlight is showing, it then
        // highlights the tapped row and plays its audio. A tap while a highlight is showing does
        // neither.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                if (isAutoPlaying()) {
                    stopAutoPlay();
                }
                clearSelection();

                boolean isBottom = false;
                int currentPosition = i;

                // Get the last visible item position in the ListView
                int lastVisibleItemPosition = listView.getLastVisiblePosition();

                int relativePosition;

                // Same bottom-edge test as playCurrentRunnable, applied here to the tapped
                // position.
                if (currentPosition == lastVisibleItemPosition) {
                    // The current item is at the bottom
                    relativePosition = listView.getChildCount() - 1;
                    if (listView.getChildAt(relativePosition).getBottom() >= listView.getHeight()) {
                        // The current item reaches the bottom edge
                        isBottom = true;
                    }
                }


                if (highlighter.isHighlighted() == false) {


                    // The tapped view is passed in directly, so this path needs none of the child
                    // index arithmetic used in playCurrentRunnable.
                    cursorAdapter.getCursor().moveToPosition(i);

                    if (!PrefsHelper.getBoolean(context, "pref_PREF_DISPLAY_IN_REVIEW", true)) {
                        highlighter.highlight(view, cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndex("en")), isBottom);
                    } else {
                        highlighter.highlight(view, cursorAdapter.getCursor().getString(cursorAdapter.getCursor().getColumnIndex(language)), isBottom);
                    }

                    if (audioEnabled) {
                        try {
                            MyJNIService.initialize();
                            byte[] bits = MyJNIService.PlayBuffer(cursorAdapter.getCursor().getBlob(cursorAdapter.getCursor().getColumnIndex("data")));
                            // Any auto play was stopped above, so playback here gets a null
                            // callback and schedules no next step.
                            if (isAutoPlaying()) {
                                AudioPlayer.getInstance().play(bits, (Activity) context, playbackCallback);
                            } else {
                                AudioPlayer.getInstance().play(bits, (Activity) context, null);
                            }

                        } catch (Error e) {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }


                }
            }
        });

        showAdWhenLaidOut();
        countFullscreenClick(this);

        // Registered with the application-wide local manager and removed in onDestroy, so reloads
        // are handled between onCreate and onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_LIST_REVIEW"));


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);

        audioManager.abandonAudioFocus(this);
        if (cursorAdapter != null) {
            // changeCursor(null) detaches the last cursor from the adapter.
            cursorAdapter.changeCursor(null);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the loop, clears the selection and releases the highlighter, so
        // no further step is scheduled while paused.
        stopAutoPlay();
        clearSelection();
        if (highlighter != null) highlighter.release();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each resume broadcasts RELOAD_LIST_REVIEW, so the list is queried again after onCreate
        // and after returning from another screen. LocalBroadcastManager keeps one instance per
        // app, so this send reaches the receiver registered with the application context.
        Intent intent = new Intent("RELOAD_LIST_REVIEW");
        intent.putExtra("xxx", "XXX");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
