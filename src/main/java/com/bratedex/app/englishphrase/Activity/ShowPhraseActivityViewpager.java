/*
 * Shows phrases from the local SQLite database as swipeable flashcards, with bookmark, remember,
 * voice recording, playback and timed auto play. onCreate picks the theme, reads the launch extras
 * and calls refreshList. refreshList builds a query from requestFrom, the chosen language and the
 * display type, then hands the cursor to PhrasePagerAdapter, which inflates a card view for each
 * page the pager asks for. A local RELOAD_FLASH_CARD broadcast, sent by the display language
 * popup, reruns refreshList so the cards are rebuilt with the new settings. Auto play is a loop on
 * one Handler: autoPlayRunnable moves the pager and plays that row's audio, audioCallback posts
 * the runnable again after intervalMs, and stopAutoPlay with the autoPlaying flag breaks the loop.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.englishphrase.R;
import com.bratedex.app.englishphrase.Utils.MyJNIService;

import java.io.File;
import java.util.Random;

import ads.BannerActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import listeners.ClearListener;
import callback.RecordCallback;

import utils.AppUtils;
import utils.AudioPlayer;
import utils.DatabaseManager;
import util.PermissionHelper;
import utils.PrefsHelper;
import util.Recorder;

/**
 * The activity is itself the language button's click listener, the bottom navigation listener and
 * the audio focus listener, so this is passed to each of them. The context field is set to this in
 * onCreate, and most helpers and queries run with that field.
 */
public class ShowPhraseActivityViewpager extends BannerActivity  implements View.OnClickListener , BottomNavigationView.OnNavigationItemSelectedListener,
        AudioManager.OnAudioFocusChangeListener {

        TextView titleView;

        /**
         * Page to show after each load. It starts as the LISTPOSITION extra, and refreshList then
         * replaces it with the page on screen before a reload, so the pager stays on the same
         * index.
         */
        int position = 0;

        private AudioManager audioManager;
        String language;
        int verbId;
        /**
         * Cursor owned by the activity. refreshList closes the previous one before it queries
         * again, the adapter only reads it, and onDestroy closes the last one.
         */
        Cursor cursor;
        ViewPager viewPager;
        PhrasePagerAdapter adapter;
        ImageButton languageButton, backButton;
        Context context;

        BottomNavigationView bottomNav;

        /**
         * Chooses which query refreshList runs and how the title is built. It is read from the
         * REQUEST_FROM extra and stays 0 when the intent has no extras.
         */
        int requestFrom = 0;
        /**
         * groupId is read from the extras only for requestFrom 3 and 4, and groupLetter only for
         * 2; for any other value they keep these defaults.
         */
        int groupId = 0 ;
        String groupLetter = "" ;
        String groupName = "";

        ProgressBar progressBar;
        TextView intervalText;
        SeekBar intervalSeekBar;
        Button saveIntervalButton, cancelIntervalButton;
        AlertDialog intervalDialog;

        private Handler handler;
        /**
         * Wait between the end of one auto play clip and the next step, in milliseconds. onCreate
         * replaces this default with the stored seconds times 1000, and saving in the interval
         * dialog updates it.
         */
        private int intervalMs = 3000; // mặc định 3s

        /**
         * Page of the last auto play step. onPageSelected also sets it to any page the user swipes
         * to, so sequential play continues from the visible card.
         */
        private int autoPlayIndex = 0;
        /**
         * autoRepeat, autoShuffle and screenOn copy the PREF_AUDIO_REPEAT, PREF_AUDIO_SHUTTLE and
         * PREF_SCREEN_ON preferences. They are reloaded each time the auto play menu opens and
         * changed by its toggles, and autoPlayRunnable reads the first two on every step.
         */
        boolean autoRepeat = false;
        boolean autoShuffle = false;
        boolean screenOn = false;
        /**
         * Set true by a successful start from the auto play menu and false by stopAutoPlay or by
         * opening the menu again; autoPlayRunnable returns at once while it is false.
         */
        boolean autoPlaying = false;

        /**
         * Opens a dialog with a seek bar for the auto play interval in whole seconds. The bar's
         * progress is the seconds minus one, so progress 0 means 1 second and a stored value of 5
         * shows as progress 4. Saving stores the seconds, rewrites the title of the menu item that
         * opened the dialog and updates intervalMs; cancelling only dismisses.
         */
        private void showIntervalDialog(Context context, MenuItem intervalItem) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Inflate dialog layout
                View dialogView = LayoutInflater.from(context).inflate(R.layout.inter_play_audio_dialog, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                builder.setCancelable(true);

                intervalText = dialogView.findViewById(R.id.intervalText);
                intervalSeekBar = dialogView.findViewById(R.id.intervalSeekBar);
                saveIntervalButton = dialogView.findViewById(R.id.saveIntervalButton);
                cancelIntervalButton = dialogView.findViewById(R.id.cancelIntervalButton);
                intervalDialog = builder.create();

                // The stored value is read again on each opening, so the bar starts from the last
                // saved interval rather than from the last drag.
                int interval = PrefsHelper.getInt(this.context, "pref_play_audio_interval_time", 3); // mặc định 3s

                intervalText.setText(interval + " seconds");
                intervalSeekBar.setProgress(interval-1);

                intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        intervalText.setText((progress + 1) + " seconds");
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                saveIntervalButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        int selectedProgress = intervalSeekBar.getProgress();

                        int seconds = selectedProgress+1 ;
                        PrefsHelper.putInt(ShowPhraseActivityViewpager.this.context, "pref_play_audio_interval_time", seconds) ;

                        // Update Title item menu
                        intervalItem.setTitle(getResources().getString(R.string.pref_play_audio_interval_time_title)+ ": " + seconds + " " + getResources().getString(R.string.pref_play_audio_interval_time_option) );

                        // The new value applies to the next postDelayed call. A step that is
                        // already scheduled keeps the delay it was posted with.
                        intervalMs = seconds*1000 ;
                        try {
                            if (intervalDialog.isShowing()) {
                                intervalDialog.dismiss();
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
                cancelIntervalButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        try {
                            if (intervalDialog.isShowing()) {
                                intervalDialog.dismiss();
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                });

                // The dialog is shown only while the activity is not finishing, so no dialog is
                // opened over a screen that is going away.
                if (intervalDialog != null && !((Activity) this.context).isFinishing()
                ) {
                    intervalDialog.show();
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Order matters here. setTheme has to run before setContentView so the inflated layout
         * uses the theme: "2" picks the dark theme and dark layout, and any other value, including
         * the default "1", picks the light pair. The adapter and the reload receiver are set up
         * before the first refreshList call.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //initialize shared preferences to get app theme
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            String theme = sharedPref.getString("theme_preference_updated", "1");
            // set app theme for the activity before the setContentView method
            int layoutResId;
            if (theme.equals("2")) {
                setTheme(R.style.AppTheme0);
                layoutResId = R.layout.view_pager_dark_show_phrases_activity;
            } else {
                setTheme(R.style.AppTheme);
                layoutResId = R.layout.view_pager_show_phrases_activity;
            }
            setContentView(layoutResId);

            ImageView shuffleImage = findViewById(R.id.shuffleImage);
            ImageView rotateImage = findViewById(R.id.btn_rotate);
            shuffleImage.setVisibility(View.GONE);
            rotateImage.setVisibility(View.GONE);

            progressBar = findViewById(R.id.progressBar);
            context = this;

            int interval = PrefsHelper.getInt(context, "pref_play_audio_interval_time", 3); // mặc định 3s
            intervalMs = interval * 1000;

            // The keep screen on preference defaults to true, so until the user turns it off this
            // screen keeps the display awake.
            screenOn =  PrefsHelper.getBoolean(context, "PREF_SCREEN_ON", true);
            if(screenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Registers this activity for audio focus changes. onAudioFocusChange stops auto play
            // when focus is lost, and onDestroy abandons focus.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // Created on the main thread, so every posted autoPlayRunnable runs on the UI thread
            // and can move the pager directly.
            handler = new Handler();


            bottomNav = findViewById(R.id.bottom_nav);
            bottomNav.setOnNavigationItemSelectedListener(this);

            titleView = findViewById(R.id.toolbar_title);

            languageButton = findViewById(R.id.btn_language);
            languageButton.setOnClickListener(this);
            languageButton.setVisibility(View.VISIBLE);

            backButton = findViewById(R.id.btn_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            showAdWhenLaidOut();
            countFullscreenClick(this);

            try {

                // The language code is used as a column name in every query and as a full text
                // column filter, so it has to match a column of the phrase tables.
                language = sharedPref.getString("language_preference", "en");
                Bundle extras = getIntent().getExtras();

                // Each requestFrom value reads only the extras it needs. LISTPOSITION is read for
                // values 1 to 4 and becomes the first page shown.
                if (extras != null) {
                    verbId = extras.getInt("VERB_ID");
                    groupName = extras.getString("group_name");
                    requestFrom = extras.getInt("REQUEST_FROM");
                    if(requestFrom == 3){
                        groupId = extras.getInt("GROUP_ID");
                        position = extras.getInt("LISTPOSITION");
                    }
                     if(requestFrom == 1){
                         position = extras.getInt("LISTPOSITION");
                     }
                     if(requestFrom == 4){
                         position = extras.getInt("LISTPOSITION");
                         groupId = extras.getInt("GROUP_ID");
                     }
                    if(requestFrom == 2){
                        groupLetter = extras.getString("GROUP_LETTER");
                        position = extras.getInt("LISTPOSITION");
                    }

                }

                // The adapter starts with no cursor, so getCount is 0 until refreshList swaps a
                // cursor in.
                adapter = new PhrasePagerAdapter(this, null);
                viewPager = findViewById(R.id.view_pager);
                viewPager.setAdapter(adapter);

                // RELOAD_FLASH_CARD is sent by the display language popup in onClick, and the
                // receiver reruns refreshList. onDestroy unregisters it.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_FLASH_CARD"));

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }

                    @Override
                    public void onPageSelected(int i) {

                        // Keeps the auto play position in step with the visible page, including
                        // pages reached by autoPlayRunnable's own setCurrentItem call.
                        autoPlayIndex = i;

                        // The title shows a one based counter: page index 4 of 20 shows "(5/20)".
                        // requestFrom 4 keeps the title that refreshList set.
                        if (requestFrom == 1) {
                            titleView.setText(getResources().getString(R.string.dash_phrases) + " (" + (i + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                        }   else if (requestFrom == 2) {

                            titleView.setText("Result: '" + groupLetter + "' " + "(" + (i + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                        } else if (requestFrom == 3) {
                            if( groupLetter.trim().equals("*")){
                                titleView.setText("ALL" + " (" + (i + 1) + "/ALL)");
                            }else{
                                try {
                                    titleView.setText(groupName + " (" + (i + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });

                refreshList();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        /**
         * Releases what onCreate took: the broadcast receiver, audio focus and the last cursor
         * from refreshList.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);
            audioManager.abandonAudioFocus(this);
            if (cursor != null) {
                cursor.close();
            }
        }
        /**
         * Reloads the list on every RELOAD_FLASH_CARD broadcast, whatever extras it carries. The
         * reload rebuilds all pages, so a new pref_display_lang takes effect on each card.
         */
        private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                intent.getStringExtra("RELOAD_LIST_GROUP");

                    refreshList();

            }
        };

        /**
         * Builds the SQL for the current requestFrom, runs it, swaps the result into the adapter
         * and moves the pager back to position. It is called from onCreate and from reloadReceiver
         * and is synchronized on the activity, so two loads never interleave.
         */
        private synchronized void refreshList() {
            try {

                SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                String query = "";
                String title = "";
                TextView titleView = findViewById(R.id.toolbar_title);
                // pref_display_type filters group and review lists by the isremember column: 2
                // keeps every row, 1 keeps rows with isremember = 0, and 0 keeps rows with
                // isremember = 1.
                int displayType = PrefsHelper.getInt(context, "pref_display_type", 2);

                // Stays null except in the search branch, whose two MATCH terms are bound as
                // parameters.
                String[] selectionArgs = null;

                 if (requestFrom == 1) {


                     // Bookmarked rows (flag = 1) that have text in the chosen language column, in
                     // id order.
                     query = "SELECT _id, " + "en, " + language + ", flag, isremember,data FROM " + "englishphrase" + " where (flag = 1)" + " AND ( " + language + " IS NOT NULL) ORDER by _id ASC";

                     title = getResources().getString(R.string.dash_phrases);
                     titleView.setText(title);

                 }
                else if (requestFrom == 2) {


                     // Search over the EnglishPhrases_Search full text table. Each argument has
                     // the form column:term*, which limits the match to one column and makes the
                     // term a prefix, so groupLetter "go" becomes "en:go*". For Vietnamese the
                     // second term is matched against vi_unaccent, with accents removed from the
                     // input by AppUtils.removeAccents. UNION merges both result sets and drops
                     // rows that both terms found.
                     if(language.equals("vi")) {
                         selectionArgs = new String[2];
                         selectionArgs[0] = "en" + ":" + groupLetter + "*";
                         String unaccented = AppUtils.removeAccents(groupLetter);
                         selectionArgs[1] = "vi_unaccent" + ":" + unaccented + "*";
                         // Only _id, the language column and en are selected here, so when
                         // requestFrom is 2 each card reads flag and isremember with a separate
                         // lookup.
                         query = "SELECT _id, " + language + ", en  " + "FROM EnglishPhrases_Search " + "where en" +
                                 " MATCH ? COLLATE NOCASE " + " UNION SELECT _id, " + language + ", en  " + "FROM EnglishPhrases_Search " + "where vi_unaccent"
                                 + " MATCH ? COLLATE NOCASE " + "ORDER by en ASC ";
                     }else{
                         selectionArgs = new String[2];
                         selectionArgs[0] = "en" + ":" + groupLetter + "*";
                         selectionArgs[1] = language + ":" + groupLetter + "*";
                         query = "SELECT _id, " + language + ", en  " + "FROM EnglishPhrases_Search " + "where en" +
                                 " MATCH ? COLLATE NOCASE " + " UNION SELECT _id, " + language + ", en  " + "FROM EnglishPhrases_Search " + "where " + language
                                 + " MATCH ? COLLATE NOCASE " + "ORDER by en ASC ";

                     }

                   }
                else if (requestFrom == 3) {

                    // A positive groupId limits the rows to that group_cataloge value; otherwise
                    // the bookmarked list is loaded and titled as the phrases list.
                    if (groupId > 0) {
                        switch (displayType) {
                            case 2:
                                query  = "SELECT _id, en, " + language +  ", flag , isremember,data FROM " + "englishphrase"
                                        + " where (group_cataloge = " + groupId + ") AND " + "( " +language + "   IS NOT NULL) "  + " ORDER by _id ASC ";
                                break;
                            case 1:
                                query  = "SELECT _id, en, " + language + ", flag , isremember,data FROM " + "englishphrase"
                                        + " where (group_cataloge = " + groupId + ")" + " AND  (isremember = 0)"
                                        + " AND (" + language + "  IS NOT NULL) "+ " ORDER by _id ASC ";
                                break;
                            case 0:
                                query  = "SELECT _id, en, " + language +  ", flag , isremember,data FROM " + "englishphrase"
                                        + " where (group_cataloge = " + groupId + ")" + " AND  (isremember = 1) "
                                        +  "  AND (" + language + "   IS NOT NULL) "+ " ORDER by _id ASC ";
                                break;
                        }
                         try {
                             titleView.setText(groupName);
                         }
                         catch (Exception e) {
                         }
                    } else {
                        query = "SELECT _id, " + "en, " + language + ", flag " + ",isremember,data FROM " + "englishphrase" + " where flag = 1" + " AND ( " + language + "  IS NOT NULL) ORDER by _id ASC ";

                        title = getResources().getString(R.string.dash_phrases);
                        titleView.setText(title);
                    }
                  }
                else if (requestFrom == 4) {
                    // Each review group is a fixed window of ids: groupId 3 gives start 40 and the
                    // range 41 to 60, and the title reads "Review phrases from 41 to 60".
                    if (groupId >= 1) {
                        // 20 phrases per review group
                        int start = (groupId - 1) * 20;
                        int fromId = start + 1;
                        int toId = start + 20;
                        switch (displayType) {
                            case 0:
                                query = "SELECT _id, en, " + language + ", flag , isremember,data FROM " + "englishphrase"
                                        + " where  (_id >= " + fromId + ") AND  (_id <= " + toId + ")"
                                        + "  AND  (isremember = 1)   AND ( " + language + "  IS NOT NULL)ORDER by _id ASC";
                                break;
                            case 1:
                                query = "SELECT _id, en, " + language + ", flag , isremember,data FROM " + "englishphrase"
                                        + " where  (_id >= " + fromId + ") AND  (_id <= " + toId + ")"
                                        + "  AND  (isremember = 0)  AND ( " + language + "  IS NOT NULL) ORDER by _id ASC";
                                break;
                            case 2:
                                query = "SELECT _id, en, " + language + ", flag , isremember,data FROM " + "englishphrase"
                                        + " where  (_id >= " + fromId + ") AND  (_id <= " + toId + ")"
                                        + "   AND ( " + language + "  IS NOT NULL) ORDER by _id ASC";
                                break;
                        }
                        title = "Review phrases from " + fromId + " to " + toId;
                    }else{
                        query = "SELECT _id, " + "en, " + language + ", flag " + ",isremember,data FROM " + "englishphrase" + " where flag = 1 " + " AND ( " + language + "  IS NOT NULL) ORDER by _id ASC ";

                        title = getResources().getString(R.string.dash_phrases);
                    }
                    titleView.setText(title);

                }

                // On a reload the visible page is saved before the old cursor is closed, so the
                // pager comes back to the same index. On the first call cursor is null and
                // position keeps the LISTPOSITION extra.
                if(cursor != null) {
                    position = viewPager.getCurrentItem();
                    cursor.close();
                }

                cursor = db.rawQuery(query, selectionArgs);

                cursor.moveToFirst();

                if (cursor != null && adapter != null) {
                    // swapCursor already calls notifyDataSetChanged. Because getItemPosition
                    // returns POSITION_NONE, every page is destroyed and inflated again from the
                    // new cursor.
                    adapter.swapCursor(cursor);
                    adapter.notifyDataSetChanged();
                }

                if (requestFrom == 1 || requestFrom == 3 || requestFrom == 4 || requestFrom == 2) {


                    // ViewPager limits the index to the last page, so a shorter result after a
                    // reload lands on its final card.
                    viewPager.setCurrentItem(position);

                    if (requestFrom == 1) {
                        // onPageSelected is not called when the pager is already on position, so
                        // the counter title is also set here.
                        titleView.setText(getResources().getString(R.string.dash_phrases) + "(" + (position + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                    }   else if (requestFrom == 2) {
                        titleView.setText("Result: '" + groupLetter + "' "  + "(" + (position + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                    } else if (requestFrom == 3) {
                        try {
                            if(groupLetter.trim().equals("*")){
                                titleView.setText("ALL" + " (" + (position + 1) + "/ALL)");
                            }else{
                                try {
                                    titleView.setText(groupName + " (" + (position + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Hidden after every load attempt, whether the query succeeded or threw.
            progressBar.setVisibility(View.GONE);
        }
        /**
         * Pager adapter over the query cursor. Each page is a newly inflated card bound to one
         * row, with click handlers that capture that row's _id and views. State shared across
         * cards sits in the adapter fields; the reveal state is a single int, so at most one card
         * index counts as revealed at a time.
         */
        private class PhrasePagerAdapter extends PagerAdapter {

            private LayoutInflater inflater;
            /**
             * After swapCursor this is the same object as the activity's cursor field. The adapter
             * does not close it; refreshList and onDestroy do.
             */
            private Cursor cursor;
            /**
             * _id of the card that started the current or latest recording. The record button uses
             * it to tell a stop tap on the same card from a tap on another card.
             */
            int lastAudioId = 0;
            /**
             * recording is shared by all cards: true while a recording started from any card is
             * running. A record tap on another page sees it too.
             */
            boolean recording;
            /**
             * Index of the card whose hidden text is revealed in display modes 0 and 1. The
             * starting value is -1, and -2 is written after hiding and whenever a card is built in
             * mode 2; neither matches a real index, so both mean that no card is revealed.
             */
            int selectedPosition = -1;


            public PhrasePagerAdapter(Context context, Cursor cursor) {
                this.cursor = cursor;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return cursor == null ? 0 : cursor.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // The pager only asks for positions below getCount, so itemIndex equals
                // position. It serves as the card's index for the reveal state.
                final int itemIndex = position % cursor.getCount();
                // Every column read below depends on this move. The click handlers use the
                // captured audioId and views rather than the cursor, because other pages move the
                // shared cursor later.
                cursor.moveToPosition(position);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String theme = sharedPref.getString("theme_preference_updated", "1");


                ViewGroup itemView = (ViewGroup) LayoutInflater.from(context)
                        .inflate(theme.equals("2") ? R.layout.flashcard_dark : R.layout.flashcard, container, false);

                TextView english = itemView.findViewById(R.id.language_text_1);
                TextView translation = itemView.findViewById(R.id.language_text_2);
                ImageView playButtonImage = itemView.findViewById(R.id.nav_autoplay);
                View playBtn = itemView.findViewById(R.id.play_button);

                ImageView recordButtonImage = itemView.findViewById(R.id.id_record);
                View recordBtn = itemView.findViewById(R.id.record_button);

                ImageView listenButtonImage = itemView.findViewById(R.id.id_listen);
                View listenBtn = itemView.findViewById(R.id.listen_button);

                ImageView showHideLanguageButton = itemView.findViewById(R.id.show_hide_language);
                ImageView showHideEnglishButton = itemView.findViewById(R.id.show_hide_text1);

                ImageView bookmarkImage = itemView.findViewById(R.id.id_fovorite);
                ImageView rememberImage = itemView.findViewById(R.id.id_OK);
                TextView statusText = itemView.findViewById(R.id.status);
                statusText.setText("");

                // pref_display_lang 0 shows English with a button that reveals the translation, 1
                // hides English behind its own button, and 2 shows both with no buttons.
                int displayLang = PrefsHelper.getInt(context, "pref_display_lang", 2);
                switch (displayLang) {
                    case 0:
                        showHideEnglishButton.setVisibility(View.GONE);
                        translation.setVisibility(View.GONE);
                        english.setVisibility(View.VISIBLE);

                        showHideLanguageButton.setVisibility(View.VISIBLE);
                        // A card rebuilt after a reload opens revealed if its index is still the
                        // selected one.
                        if(selectedPosition == itemIndex) {
                            showHideLanguageButton.setImageResource(R.drawable.ic_hide_text_36dp);
                            showHideEnglishButton.setVisibility(View.GONE);
                            translation.setVisibility(View.VISIBLE);

                        }

                        break;

                    case 1:
                        showHideEnglishButton.setVisibility(View.VISIBLE);
                        showHideLanguageButton.setVisibility(View.GONE);
                        english.setVisibility(View.GONE);
                        if(selectedPosition == itemIndex) {
                            showHideEnglishButton.setImageResource(R.drawable.ic_hide_text_36dp);
                            translation.setVisibility(View.VISIBLE);
                            english.setVisibility(View.VISIBLE);


                        }
                        break;

                    case 2:
                        showHideLanguageButton.setVisibility(View.GONE);
                        showHideEnglishButton.setVisibility(View.GONE);
                        translation.setVisibility(View.VISIBLE);
                        english.setVisibility(View.VISIBLE);
                        // Mode 2 clears the reveal state, so after switching back to a one
                        // language mode every card starts hidden.
                        selectedPosition = -2;

                        break;
                }

                english.setText(cursor.getString(cursor.getColumnIndex("en")));
                // The translation column name is the language code itself.
                translation.setText(cursor.getString(cursor.getColumnIndex(language)));

                // These listeners reset the icons when playback ends: playClearListener goes to
                // AudioPlayer for the stored audio, and listenClearListener goes to
                // AppUtils.playRecord for the user's recording.
                ClearListener playClearListener = new ClearListener() {
                    @Override
                    public void onClear() {
                        playButtonImage.setImageResource(R.drawable.ic_play_circle_outline_40dp);
                    }
                };

                ClearListener listenClearListener = new ClearListener() {
                    @Override
                    public void onClear() {
                        listenButtonImage.setImageResource(R.drawable.ic_volume_up_48px);
                    }
                };

                // Row _id, captured once so that each handler on this card keeps pointing at its
                // own phrase after the cursor moves on.
                final int audioId = cursor.getInt(cursor.getColumnIndex("_id"));

                int bookmarked = 0;
                int remembered = 0;
                // Search results lack the flag and isremember columns, so both are read from
                // englishphrase by _id. If the lookup does not return exactly one row, both stay 0
                // and the icons show as unset.
                if(requestFrom == 2){
                    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                    String query = "select flag, isremember from englishphrase where _id = ? ";
                    String[] selectionArgs = new String[1];
                    selectionArgs[0] = audioId +"";
                    Cursor cursorPhrase = db.rawQuery(query, selectionArgs);
                    if(cursorPhrase.getCount() == 1){
                        cursorPhrase.moveToFirst();
                        int flagValue = cursorPhrase.getInt(cursorPhrase.getColumnIndex("flag"));
                        if(flagValue == 1) {
                            bookmarked = 1;
                        }
                        int rememberValue = cursorPhrase.getInt(cursorPhrase.getColumnIndex("isremember"));
                        if(rememberValue == 1) {
                            remembered = 1;
                        }
                    }
                    cursorPhrase.close();
                } else {
                     bookmarked = (cursor.getInt(cursor.getColumnIndex("flag"))) == 1 ? 1 : 0;
                     remembered = (cursor.getInt(cursor.getColumnIndex("isremember"))) == 1 ? 1 : 0;
                }

                // bookmarked holds the flag column and drives the bookmark icon. remembered holds
                // isremember and drives the star icon.
                int bookmarkIcon = bookmarked == 1 ? R.drawable.favorite_filled_48px : R.drawable.favorite_48px;
                bookmarkImage.setImageResource(bookmarkIcon );

                int rememberIcon = remembered == 1 ? R.drawable.star_filled_48px : R.drawable.star_48px;
                rememberImage.setImageResource(rememberIcon);

                // Toggles the translation in mode 0 and records this card as the revealed one.
                // Because selectedPosition holds one index, revealing card B after card A leaves
                // A's text visible on screen, but after a rebuild only B opens revealed.
                showHideLanguageButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        if(selectedPosition == itemIndex){
                            showHideLanguageButton.setImageResource(R.drawable.ic_showtext_36dp);
                            translation.setVisibility(View.GONE);

                            selectedPosition = -2;

                        }else {

                            selectedPosition = itemIndex;

                            showHideLanguageButton.setImageResource(R.drawable.ic_hide_text_36dp);
                            translation.setVisibility(View.VISIBLE);

                        }

                    }
                });

                // The same toggle for the English text in mode 1, sharing the one
                // selectedPosition.
                showHideEnglishButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        if(selectedPosition == itemIndex){

                            showHideEnglishButton.setImageResource(R.drawable.ic_showtext_36dp);
                            english.setVisibility(View.GONE);
                            selectedPosition = -2;
                        }else {
                            selectedPosition = itemIndex;
                            showHideEnglishButton.setImageResource(R.drawable.ic_hide_text_36dp);
                            english.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Reads isremember from the database instead of the card's cursor value, because
                // the cursor does not see earlier toggles on this card until the next reload. The
                // star icon and the toast follow the value that is written.
                rememberImage.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Every button handler on the card calls stopAutoPlay first, so a manual
                        // action ends the timed sequence.
                        stopAutoPlay();
                        try{
                            String sql = "SELECT isremember FROM " + "englishphrase" + " where _id = " + audioId;
                             SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                             Cursor cur =  db.rawQuery(sql, null);
                            int remembered = 0;
                            if( cur != null){
                                cur.moveToFirst();
                                remembered = (cur.getInt(cur.getColumnIndex("isremember")));
                            }

                            cur.close();
                            if(remembered ==1){
                                rememberImage.setImageResource(R.drawable.star_48px);
                                DatabaseManager.getInstance().setRemember(audioId, false);
                                AppUtils.showToast(context, "Marked as NOT Remembered");
                            }else {
                                rememberImage.setImageResource(R.drawable.star_filled_48px);
                                DatabaseManager.getInstance().setRemember(audioId, true);
                                AppUtils.showToast(context, "Marked as Remembered");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });

                // The same fresh read and flip for the flag column behind the bookmark icon. A
                // card removed from the bookmarked list stays on screen until the next reload.
                bookmarkImage.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        stopAutoPlay();
                        try{

                             int bookmarked = 0;
                            String sql = "SELECT flag FROM " + "englishphrase" + " where _id = " + audioId;
                            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                            Cursor cur =  db.rawQuery(sql, null);

                            if( cur != null){
                                cur.moveToFirst();
                                bookmarked = (cur.getInt(cur.getColumnIndex("flag")));
                            }

                            cur.close();
                            if(bookmarked ==1){
                                bookmarkImage.setImageResource(R.drawable.favorite_48px);
                                DatabaseManager.getInstance().setFlag(audioId, false);
                                AppUtils.showToast(context, "Removed from bookmark");
                            }else {
                                bookmarkImage.setImageResource(R.drawable.favorite_filled_48px);
                                DatabaseManager.getInstance().setFlag(audioId, true);
                                AppUtils.showToast(context, "Added to bookmark");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                });

                // The record button toggles. With nothing recording, it starts a recording for
                // this card. While a recording runs, a tap stops it, and if that recording came
                // from another card it starts one for this card at once. For example, start on the
                // card with _id 7 and tap it again to stop; start on 7, then tap on 9, and it
                // stops and starts recording 9.
                recordBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        stopAutoPlay();
                        // onStop clears the shared recording flag and resets this card's icon, so
                        // a later tap starts a new recording.
                        RecordCallback recordCallback = new RecordCallback() {

                            @Override
                            public void onStop() {

                                recordButtonImage.setImageResource(R.drawable.ic_record_36dp);
                                recording = false;

                            }

                            @Override
                            public void onProgress(String string) {
                                statusText.setText(string);
                            }
                        };

                        // The file name comes from the English text, so cards with the same text
                        // share one file, and the listen button finds it by the same rule.
                        File wavFile = new File(AppUtils.getRecordDirectory(context), AppUtils.getRecordFileName(english.getText().toString()));


                        // Below API 23 the microphone permission is granted at install time, so no
                        // runtime check is made. From 23 on, the tap returns without recording
                        // when checkRecordPermission reports false.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (!recording) {
                                recording = true;
                                recordButtonImage.setImageResource(R.drawable.ic_record_36dp_red);
                                Recorder.getInstance().record(context, wavFile, recordCallback);
                                lastAudioId = audioId;

                            } else {
                               Recorder.getInstance().stop();
                               recording = false;

                                if(lastAudioId == audioId) {
                                    return;
                                }

                                lastAudioId = audioId;
                                recordButtonImage.setImageResource(R.drawable.ic_record_36dp_red);
                                Recorder.getInstance().record(context, wavFile, recordCallback);

                                recording = true;
                            }


                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            boolean hasRecordPermission = PermissionHelper.checkRecordPermission(context);
                            if (!hasRecordPermission) {
                                return;
                            }
                            if (!recording) {
                                recording = true;
                                recordButtonImage.setImageResource(R.drawable.ic_record_36dp_red);
                                Recorder.getInstance().record(context, wavFile, recordCallback);
                                lastAudioId = audioId;

                            } else {
                                Recorder.getInstance().stop();
                                recording = false;
                                if(lastAudioId == audioId) {
                                    return;
                                }
                                lastAudioId = audioId;
                                recordButtonImage.setImageResource(R.drawable.ic_record_36dp_red);
                                Recorder.getInstance().record(context, wavFile, recordCallback);

                                recording = true;
                            }

                        }

                    }
                });

                // Stops a running recording, then plays the file found by the same naming rule as
                // the record button. The icon turns blue until listenClearListener resets it, and
                // without a file the user is asked to record first.
                listenBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            stopAutoPlay();
                            if (recording) {
                                Recorder.getInstance().stop();
                            }

                            File wavFile = new File(AppUtils.getRecordDirectory(context), AppUtils.getRecordFileName(english.getText().toString()));
                            boolean exists = wavFile.exists();
                            if (exists) {
                                listenButtonImage.setImageResource(R.drawable.ic_volume_up_36dp_blue);
                                AppUtils.playRecord(english.getText().toString(), listenClearListener, (Activity) context);
                            } else {
                                AppUtils.showToast(context, "Please record your voice!");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


                // Plays the phrase's stored audio. The data blob for this _id is passed through
                // MyJNIService.PlayBuffer, the result goes to AudioPlayer, and the icon stays red
                // until playClearListener runs.
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            stopAutoPlay();
                            playButtonImage.setImageResource(R.drawable.ic_play_circle_outline_40dp_red);

                            String sql = "SELECT data FROM " + "englishphrase" + " where _id = " + audioId;
                            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                            Cursor cur = db.rawQuery(sql, null);

                            if (cur != null) {
                                cur.moveToFirst();
                                byte[] outputBuffer = null;

                                    int index = cur.getColumnIndex("data");

                                    byte[] inputBuffer = cur.getBlob(index);
                                    outputBuffer = MyJNIService.PlayBuffer(inputBuffer);

                                    AudioPlayer.getInstance().play(outputBuffer, (Activity) context, playClearListener);

                            }

                            cur.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                container.addView(itemView);

                return itemView;
            }

            /**
             * Removes the card view. instantiateItem returns the view itself as the page key,
             * which isViewFromObject depends on.
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object item) {
                cursor.moveToPosition(position);
                container.removeView((View) item);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            /**
             * Replaces the cursor without closing the old one; refreshList closes it before
             * calling this.
             */
            public void swapCursor(Cursor newCursor) {
                cursor = newCursor;
                this.notifyDataSetChanged();
            }

            /**
             * POSITION_NONE tells ViewPager that each existing page is stale, so
             * notifyDataSetChanged destroys all of them and creates them again from the current
             * cursor and preferences.
             */
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            /**
             * Returns the _id of the row at position: -1 when there is no cursor and 0 if reading
             * throws. autoPlayRunnable skips playback only in the negative case.
             */
            public int getPhraseId(int position) {
                int audioId = 0;
                try {
                    if (cursor != null) {
                        cursor.moveToPosition(position);
                        audioId = cursor.getInt(cursor.getColumnIndex("_id"));
                    } else {
                        audioId = -1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return audioId;
            }
        }

        /**
         * Opens the display language popup for the language button. The checked entry is item
         * pref_display_lang + 1, so mode 0 checks item 1, mode 1 item 2 and mode 2 item 3. Item 2
         * is titled with the name of the current language, found by matching its code in the
         * supported values array; when no code matches, the last name in the list is used.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_language) {
                PopupMenu languagePopup = new PopupMenu(context, v);
                languagePopup.inflate(R.menu.menu_display_language);
                int languageType = PrefsHelper.getInt(context, "pref_display_lang", 2);
                MenuItem menuItem = languagePopup.getMenu().getItem(languageType + 1);
                menuItem.setChecked(true);

                MenuItem enMenu = languagePopup.getMenu().getItem(1);   // index 1 là "English"
                enMenu.setTitle("English");

                // Lấy tên ngôn ngữ từ string-array
                String[] languageValuesList = getResources().getStringArray(R.array.pref_general_supported_languages_values);
                String[] languageNamesList = getResources().getStringArray(R.array.pref_general_supported_languages_entries);

                int languageIndex = languageValuesList.length;
                for (int i = 0; i < languageValuesList.length; i++) {
                    if (languageValuesList[i].equals(language)) {
                        languageIndex = i;
                        break;
                    }
                }
                languageIndex = (languageIndex == languageValuesList.length) ? languageIndex -1: languageIndex;
                // Set tên ngôn ngữ hiện tại vào MenuItem thứ 2 (index 2)
                MenuItem displayLanguage = languagePopup.getMenu().getItem(2);
                displayLanguage.setTitle(languageNamesList[languageIndex]);

                MenuItem bothLanguage = languagePopup.getMenu().getItem(3);
                bothLanguage.setTitle(getResources().getString(R.string.v_pr_display_two_language));


                languagePopup.show();
                // Each choice stores the new mode and sends RELOAD_FLASH_CARD locally, and this
                // activity's own receiver then reruns refreshList. An item with an unhandled id
                // returns false and sends nothing.
                languagePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem item) {
                        Intent intent = null;
                        if (item.getItemId() == R.id.menu_display_lang_translate) {
                            if(item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);

                            PrefsHelper.putInt(context, "pref_display_lang", 1);
                            AppUtils.showToast(context, "Show translate language ");

                            intent = new Intent("RELOAD_FLASH_CARD");
                        } else if (item.getItemId() == R.id.menu_display_lang_english) {
                            if(item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            PrefsHelper.putInt(context, "pref_display_lang", 0);
                            AppUtils.showToast(context, "Show English language ");
                            intent = new Intent("RELOAD_FLASH_CARD");
                        } else if (item.getItemId() == R.id.menu_display_lang_display_both) {
                            if(item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            PrefsHelper.putInt(context, "pref_display_lang", 2);
                            AppUtils.showToast(context, getResources().getString(R.string.v_pr_display_two_language));
                            intent = new Intent("RELOAD_FLASH_CARD");
                        } else {
                            return false;
                        }

                        intent.putExtra("xxx", "XXX");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        return true;
                    }
                });


            }

        }

        /**
         * Back finishes with RESULT_OK, and close finishes without setting a result. The auto play
         * item stops any running auto play and the current clip, then opens the auto play menu.
         * Returning true marks the tapped item as selected.
         */
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.nav_back) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else if (id == R.id.nav_autoplay) {

                // The banner is hidden while the menu is open; menuDismissListener shows it again
                // when a network is available.
                AdView adView = findViewById(R.id.banner_container);
                if(adView != null){
                    adView.setVisibility(View.GONE);
                }
                setAutoPlaying(false);
                item.setIcon(R.drawable.ic_autoplay_28dp);
                item.setTitle("Auto Play");
                AudioPlayer.getInstance().stop();
                if (handler != null) {
                    handler.removeCallbacks(autoPlayRunnable);
                    handler.removeCallbacksAndMessages(null);
                }
                popupMenu = new PopupMenu(context, findViewById(R.id.nav_autoplay));
                popupMenu.inflate(R.menu.menu_autoplay);

                autoRepeat = PrefsHelper.getBoolean(context, "PREF_AUDIO_REPEAT", true);
                autoShuffle = PrefsHelper.getBoolean(context, "PREF_AUDIO_SHUTTLE", false);

                screenOn = PrefsHelper.getBoolean(context, "PREF_SCREEN_ON", true);

                // Menu positions are fixed: 1 interval, 2 keep screen on, 3 repeat, 4 shuffle. The
                // check marks are set from the stored preferences each time the menu opens.
                if(screenOn){
                    popupMenu.getMenu().getItem(2).setChecked(true);
                }else{
                    popupMenu.getMenu().getItem(2).setChecked(false);
                }
                if (isAutoRepeat()) {
                    popupMenu.getMenu().getItem(3).setChecked(true);
                } else {
                    popupMenu.getMenu().getItem(3).setChecked(false);
                }

                if (isAutoShuffle()) {
                    popupMenu.getMenu().getItem(4).setChecked(true);
                } else {
                    popupMenu.getMenu().getItem(4).setChecked(false);
                }

                int interval = PrefsHelper.getInt(context, "pref_play_audio_interval_time", 3); // mặc định 3s
                popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.pref_play_audio_interval_time_title)+ ": " + interval + " " + getResources().getString(R.string.pref_play_audio_interval_time_option) );


                popupMenu.show();
                // The listeners are stored fields, so every newly built PopupMenu reuses the same
                // handlers.
                popupMenu.setOnMenuItemClickListener(menuItemListener);
                popupMenu.setOnDismissListener(menuDismissListener);

            } else if (id == R.id.nav_close) {
                finish();

            }

            return true;
        }

        /**
         * Leaving the screen ends auto play; a step posted later by a finishing clip returns at
         * once.
         */
        @Override
        protected void onPause() {
            super.onPause();
            stopAutoPlay();
        }

        /**
         * Removes every pending message on the handler, clears autoPlaying and restores the third
         * bottom navigation item. A clip that is already playing keeps playing; when it ends,
         * audioCallback posts autoPlayRunnable once more, and it returns at once because
         * autoPlaying is false.
         */
        public void stopAutoPlay(){
            try {
                if (handler != null) {
                    handler.removeCallbacks(autoPlayRunnable);
                    handler.removeCallbacksAndMessages(null);
                }
                setAutoPlaying(false);
                if(bottomNav != null) {
                    MenuItem item = bottomNav.getMenu().getItem(2);
                    item.setIcon(R.drawable.ic_autoplay_28dp);
                    item.setTitle("Auto Play");

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * A change to landscape or portrait stops auto play, and only does so when it is running.
         */
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(isAutoPlaying())
                    stopAutoPlay();
            }
        }

        public boolean isAutoPlaying() {
            return autoPlaying;
        }

        public boolean isAutoRepeat() {
            return autoRepeat;
        }

        public boolean isAutoShuffle() {
            return autoShuffle;
        }

        public void setAutoPlaying(boolean autoPlaying) {
            this.autoPlaying = autoPlaying;
        }


        // Callback khi audio kết thúc
        final ClearListener audioCallback = new ClearListener() {
            // This keeps auto play going: each finished clip schedules the next step, so the gap
            // between clips is intervalMs counted from the end of the previous clip, not from its
            // start.
            @Override
            public void onClear() {
                // Khi audio playback hoàn tất, lập lịch chuyển sang phần tử tiếp theo
                handler.postDelayed(autoPlayRunnable, intervalMs);
            }
        };

        /**
         * One auto play step: pick the next page, scroll to it and play its audio with
         * audioCallback, which schedules the following step. With shuffle on, the random index is
         * used as it is and may repeat the current page. Otherwise the index moves forward by one
         * and either wraps (repeat) or stops at the last page. With 5 pages and autoPlayIndex 4,
         * repeat gives page 0, and no repeat calls stopAutoPlay and plays nothing.
         */
        Runnable autoPlayRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    if (!isAutoPlaying()) return;
                    PhrasePagerAdapter adapter = (PhrasePagerAdapter) viewPager.getAdapter();
                    int size = adapter.getCount();

                    Random random = new Random();
                    // Drawn on every step but used only when shuffle is on.
                    int randomValue = random.nextInt(size); // Số ngẫu nhiên từ 0 đến size - 1

                    int newPosition = randomValue;

                    if(!isAutoShuffle()){
                        if(isAutoRepeat()){
                            // autoPlayIndex starts at -1 when autoplay begins, so the first step
                            // lands on item 0. Each later step moves one page forward, and the
                            // index resets to 0 after the last page.
                            if (size - 1 == autoPlayIndex) {
                                autoPlayIndex = 0;
                            } else {
                                autoPlayIndex++;
                            }
                            newPosition = autoPlayIndex;

                        }else {
                            if (size - 1 == autoPlayIndex) {
                                stopAutoPlay();
                                return;
                            }else {
                                autoPlayIndex++;
                            }
                            newPosition = autoPlayIndex;
                        }

                    }
                    // Shuffle does not set autoPlayIndex itself; onPageSelected updates it when
                    // the page changes, so turning shuffle off continues from the shuffled page.
                    viewPager.setCurrentItem(newPosition, true); // smoothScroll = true

                    // The id is read from the pager's current item after the move, so the audio is
                    // taken from the page on screen.
                    int audioId  = adapter.getPhraseId(viewPager.getCurrentItem());

                    if (audioId < 0) {
                        return;
                    }

                    // The same lookup, decode and play path as the card's play button, but with
                    // audioCallback so the next step is scheduled when the clip ends.
                    String sql = "SELECT data FROM " + "englishphrase" + " where _id = " + audioId;
                    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
                    Cursor cur = db.rawQuery(sql, null);

                    if (cur != null) {
                        cur.moveToFirst();
                        byte[] outputBuffer = null;

                            int index = cur.getColumnIndex("data");

                            byte[] inputBuffer = cur.getBlob(index);
                            outputBuffer = MyJNIService.PlayBuffer(inputBuffer);

                            AudioPlayer.getInstance().play(outputBuffer, (Activity) context, audioCallback);

                    }

                    cur.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        /**
         * Auto play menu most recently opened from the bottom navigation; it is rebuilt on each
         * open.
         */
        PopupMenu  popupMenu ;

        /**
         * AudioManager uses negative codes for focus loss and positive codes for gain, so
         * focusChange <= 0 covers permanent loss and both transient kinds. Auto play stops then
         * and does not resume when focus returns.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Xử lý khi mất audio focus
            if (focusChange <= 0 && isAutoPlaying()) {
               stopAutoPlay();

            }

        }
        /**
         * Shows the banner again after the auto play menu closes, and only when AppUtils reports a
         * network connection. This undoes the hide in onNavigationItemSelected.
         */
        PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener() {

        @Override
        public void onDismiss(PopupMenu popupMenu) {
            AdView adView = findViewById(R.id.banner_container);
            if(adView != null && AppUtils.isNetworkAvailable(context)){
                adView.setVisibility(View.VISIBLE);
            }
        }
    };

        /**
         * Handles the auto play menu. Starting needs at least three items: it resets autoPlayIndex
         * to -1, sets autoPlaying, clears old posts and schedules the first step after intervalMs,
         * so the first clip starts one interval after the tap. It also turns the bottom item red
         * with "Playing...". The other items flip a stored preference and its matching field, or
         * open the interval dialog.
         */
        PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_autoplay) {
                try {
                    if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() < 3) {
                        AppUtils.showToast(context, "Need at least 3 items in list");
                        return false;
                    }
                    autoPlayIndex = -1;
                    AppUtils.showToast(context, "Starting audio playing automatically");
                    setAutoPlaying(true);


                    if (handler != null) {
                        handler.removeCallbacks(autoPlayRunnable);
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(autoPlayRunnable, intervalMs);
                    }
                    MenuItem autoButton = bottomNav.getMenu().getItem(2);
                    autoButton.setIcon(R.drawable.ic_autoplay_28dp_red);
                    autoButton.setTitle("Playing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;

            } else if (item.getItemId() == R.id.menu_auto_play_screen_on) {
                // Keep screen on is applied to this window at once as well as stored, so the
                // change does not wait for the next onCreate.
                if (item.isChecked()) {
                    item.setChecked(false);
                    PrefsHelper.putBoolean(context,  "PREF_SCREEN_ON", false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                } else {
                    item.setChecked(true);
                    PrefsHelper.putBoolean(context, "PREF_SCREEN_ON", true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }else if (item.getItemId() == R.id.menu_auto_play_repeat_one) {
                if (item.isChecked()) {
                    item.setChecked(false);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_REPEAT", false);

                } else {
                    item.setChecked(true);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_REPEAT", true);
                }
                // The field follows the new check state, so the next autoPlayRunnable step uses it
                // without reopening the menu.
                autoRepeat = item.isChecked();

            } else if (item.getItemId() == R.id.menu_auto_play_shuffle) {
                if (item.isChecked()) {
                    item.setChecked(false);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_SHUTTLE", false);
                } else {
                    item.setChecked(true);
                    PrefsHelper.putBoolean(context, "PREF_AUDIO_SHUTTLE", true);
                }
                autoShuffle = item.isChecked();

            } else if (item.getItemId() == R.id.menu_auto_play_interval) {
                        showIntervalDialog(context, item);

            } else {
                return false;
            }
            // Start and unknown items have already returned, so only the three toggles and the
            // interval item get this action view setup.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            item.setActionView(new View(context));

            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                    return false;
                }
            });

            return false;
        }
    };

}
