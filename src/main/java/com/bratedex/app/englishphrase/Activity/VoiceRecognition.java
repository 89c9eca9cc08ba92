/*
 * Shows phrases from the englishphrase table as swipeable cards, each with audio playback,
 * bookmark and remembered toggles, and a button that launches speech recognition for the English
 * text. onCreate picks the theme, reads the launch extras into requestSource, groupId,
 * groupLetter, groupName and currentPosition, builds an empty PhraseCardAdapter, and then calls
 * loadPhrases. loadPhrases builds a query from those fields and the display preferences, and hands
 * the resulting cursor to the adapter, which draws one card per row. The options menu saves a
 * display-language preference and sends a RELOAD_FLASH_CARD local broadcast, which reloadReceiver
 * turns into another loadPhrases call. The activity owns phraseCursor and closes it on each reload
 * and in onDestroy; the adapter reads the same cursor but never closes it.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.englishphrase.R;
import com.bratedex.app.englishphrase.Utils.MyJNIService;

import java.util.ArrayList;

import ads.BannerActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import utils.AppUtils;
import utils.AudioPlayer;
import utils.DatabaseManager;
import utils.PrefsHelper;
import listeners.ClearListener;

/**
 * Acts as the RecognitionListener for the SpeechRecognizer made in initRecognizer and
 * restartRecognizer, and as the click listener for the menu button wired in onCreate.
 */
public class VoiceRecognition extends BannerActivity implements View.OnClickListener, RecognitionListener {
    /**
     * Result of the latest loadPhrases query, shared with cardAdapter through swapCursor; each
     * reload closes the old cursor before a new one replaces it.
     */
    Cursor phraseCursor;
    Context appContext;
    TextView titleView;
    ImageButton menuButton;
    ImageButton backButton;
    /**
     * Column name taken from the "language_preference" setting, default "en", and pasted into
     * every query as a column name, so it must name a column of englishphrase or rawQuery throws
     * inside loadPhrases' catch.
     */
    String targetLanguage;
    /**
     * Pager index to show after a load: it starts as the LISTPOSITION extra and on later reloads
     * is read back from the pager, so the view stays on the same index.
     */
    int currentPosition = 0;
    /**
     * REQUEST_FROM extra that picks the query in loadPhrases: 1 bookmarks, 2 prefix search, 3 one
     * group, 4 a block of ids; any other value (including 0 when the extra is absent) matches no
     * case and leaves the query empty.
     */
    int requestSource = 0;
    /**
     * Holds the group_cataloge id for source 3 and the page number for source 4; a value of 0 or
     * less makes both sources fall back to bookmarked phrases.
     */
    int groupId = 0;
    /**
     * Search text for source 2; in source 3 a value of "*" switches the title to the "ALL (n/ALL)"
     * form.
     */
    String groupLetter = "";
    String groupName = "";
    ViewPager viewPager;
    PhraseCardAdapter cardAdapter;

    /**
     * Registered on LocalBroadcastManager for "RELOAD_FLASH_CARD" in onCreate and unregistered in
     * onDestroy; every broadcast, including the ones the options menu sends, reruns loadPhrases on
     * the main thread.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("RELOAD_LIST_GROUP");
            loadPhrases();
        }
    };
    private String logTag = "VoiceRecognitionActivity";
    private SpeechRecognizer speechRecognizer = null;

    /**
     * Every query built here selects the same six columns (_id, en, target language, flag,
     * isremember, data), skips rows whose target-language column is NULL, and sorts by _id, so
     * PhraseCardAdapter can read columns by name. Any exception is printed and swallowed, so a
     * failed reload leaves the screen as it was.
     */
    private synchronized void loadPhrases() {
        try {
            String query = "";
            String resultTitle = "";
            String[] selectionArgs = null;
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase sqLiteDatabase = databaseManager.getDatabase(appContext);
            TextView titleView = findViewById(R.id.txt_title);
            // pref_display_type filters sources 3 and 4: 2 shows all rows, 1 only isremember = 0,
            // 0 only isremember = 1; any other value leaves the query empty.
            int displayOption = PrefsHelper.getInt(appContext, "pref_display_type", 2);
            switch (requestSource) {
                case 1: // bookmarked phrases
                    // Bookmarked phrases are the rows with flag = 1.
                    query = "SELECT _id, en, " + targetLanguage + ", flag, isremember,data FROM englishphrase where (flag = 1) AND " + "( " + targetLanguage + " IS NOT NULL) ORDER by _id ASC";
                    resultTitle = getResources().getString(R.string.your_favorite_phrases);
                    titleView.setText(resultTitle); //Favoritelar
                    break;
                case 2: // search result
                    String searchQuery;
                    // For "vi" a third LIKE runs against vi_unaccent with the term passed through
                    // AppUtils.removeAccents, so text typed without accents can still match.
                    if (targetLanguage.equals("vi")) {
                        query = "SELECT _id, en, " + targetLanguage + ", flag, isremember,data FROM englishphrase " +
                                "where " +
                                "(en " +
                                "like  ? or  " + targetLanguage + " like  ? or  vi_unaccent like ?  )" +
                                " AND ( " + targetLanguage + "  IS NOT NULL) " +
                                " ORDER by _id ASC ";
                        // Prefix match bound as arguments, not concatenated: a groupLetter of "go"
                        // becomes "go%" and matches rows whose English or target text starts with
                        // "go".
                        searchQuery = this.groupLetter + "%";
                        String unaccented = AppUtils.removeAccents(groupLetter);
                        selectionArgs = new String[]{searchQuery, searchQuery, unaccented + "%"};
                    } else {
                        query = "SELECT _id, en, " + targetLanguage + ", flag, isremember,"
                                + "data FROM englishphrase where (en like  ? or  " + targetLanguage + " like  ? )" +
                                " AND ( " + targetLanguage + "   IS NOT NULL) "
                                + " ORDER by _id ASC ";
                        searchQuery = this.groupLetter + "%";
                        selectionArgs = new String[]{searchQuery, searchQuery};
                    }
                    break;
                case 3: // phrases of a group
                    // A missing or zero GROUP_ID reads as 0 here and falls through to the
                    // bookmarked-phrases query below.
                    if (groupId > 0) {
                        if (displayOption == 2) { // all phrases
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where (group_cataloge = " + groupId + ") AND " +
                                    "( " + targetLanguage + "   IS NOT NULL)  ORDER by _id ASC ";
                        } else if (displayOption == 1) { // not remembered only
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where (group_cataloge = " + groupId + ") AND " +
                                    " (isremember = 0) AND (" + targetLanguage + "  IS NOT NULL)  ORDER by _id ASC ";
                        } else if (displayOption == 0) { // remembered only
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where (group_cataloge = " + groupId + ") AND " +
                                    " (isremember = 1) " + "  AND (" + targetLanguage + "   IS NOT NULL) " + " ORDER by _id ASC ";
                        }

                        try {
                            titleView.setText(groupName);
                        } catch (Exception e) {

                        }

                    } else {
                        query = "SELECT _id, en, " + targetLanguage + ", flag ," + "isremember,data FROM englishphrase where flag = 1 AND " +
                                "( " + targetLanguage + "  IS NOT NULL) ORDER by _id ASC ";
                        resultTitle = getResources().getString(R.string.your_favorite_phrases);
                        titleView.setText(resultTitle); //Favoritelar
                    }
                    break;
                case 4: // page of 20 phrases
                    // In source 4 the GROUP_ID extra carries a page number, not a group id.
                    int page = this.groupId;
                    if (page < 1) {
                        query = "SELECT _id, en, " + targetLanguage + ", flag ," + "isremember,data FROM englishphrase where flag = 1 " + " AND ( " + targetLanguage + "  IS NOT NULL) ORDER by _id ASC ";
                        resultTitle = getResources().getString(R.string.your_favorite_phrases);
                        titleView.setText(resultTitle); //Favoritelar
                    } else {

                        int limit = 20;
                        // Page n covers ids (n-1)*20+1 through n*20. For page 3 that is offset 41
                        // and lastId 60, so ids 41 to 60 inclusive. The range is on _id, not on
                        // row count, so a filtered page can hold fewer than 20 cards.
                        int offset = (page - 1) * limit + 1; // hansi rakamdan baslasin

                        int lastId = page * limit; //hansi rakama qeder
                        if (displayOption == 2) {
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where " +
                                    " (_id >= " + offset + ") AND " +
                                    " (_id <= " + lastId + ") " +
                                    "  AND" +
                                    " ( " + targetLanguage + "  IS NOT NULL) ORDER by _id ASC";
                        } else if (displayOption == 1) {
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where " +
                                    " (_id >= " + offset + ") AND " +
                                    " (_id <= " + lastId + ")" +
                                    "  AND" +
                                    "  (isremember = 0)" +
                                    "  AND ( " + targetLanguage + "  IS NOT NULL) ORDER by _id ASC";
                        } else if (displayOption == 0) {
                            query = "SELECT _id, en, " + targetLanguage + ", flag , isremember,data FROM englishphrase where " +
                                    " (_id >= " + offset + ") AND " +
                                    " (_id <= " + lastId + ")" +
                                    "  AND " +
                                    " (isremember = 1) " +
                                    "  AND ( " + targetLanguage + "  IS NOT NULL)" +
                                    "ORDER by _id ASC";
                        }
                        // The title shows the same inclusive _id bounds used by the query above.
                        resultTitle = "Review phrases from " + offset + " to " + lastId;
                        titleView.setText(resultTitle);
                    }
                    break;
            }

            // Only on a reload is a cursor already present; the pager index is saved before
            // closing so the reload can return to it, while the first load keeps the LISTPOSITION
            // extra.
            if (this.phraseCursor != null) {
                this.currentPosition = this.viewPager.getCurrentItem();
                this.phraseCursor.close();
            }
            // selectionArgs stays null except in the search case, whose query is the only one with
            // ? placeholders.
            this.phraseCursor = sqLiteDatabase.rawQuery(query, selectionArgs);
            this.phraseCursor.moveToFirst();

            this.phraseCursor.getCount();
            // swapCursor triggers a refresh, and because getItemPosition returns POSITION_NONE
            // every page is rebuilt from the new cursor.
            if (this.phraseCursor != null && this.cardAdapter != null) {
                this.cardAdapter.swapCursor(this.phraseCursor);
                this.cardAdapter.notifyDataSetChanged();
            }

            // Covers the four known sources; for any other source the pager position and title are
            // left untouched.
            if (requestSource == 1 || requestSource == 4 || requestSource == 3 || requestSource == 2) {
                // ViewPager clamps an index past the end to the last page, but the title below
                // still counts from currentPosition; with currentPosition 2 and 10 rows a bookmark
                // title reads "(3/10)".
                viewPager.setCurrentItem(this.currentPosition);
                if (requestSource == 1)
                    titleView.setText(getResources().getString(R.string.your_favorite_phrases) + " (" + (currentPosition + 1) + "/" + viewPager.getAdapter().getCount() + ")");
                else if (requestSource == 2)

                    titleView.setText("Result: '" + this.groupLetter + "' (" + (currentPosition + 1) + "/" + viewPager.getAdapter().getCount() + ")");

                else if (requestSource == 3) {
                    try {
                        if (this.groupLetter.trim().equals("*"))
                            titleView.setText("ALL (" + (currentPosition + 1) + "/ALL)");
                        else {
                            try {
                                titleView.setText(groupName + " (" + (currentPosition + 1) + "/" + viewPager.getAdapter().getCount() + ")");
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
    }

    /**
     * Destroys and clears the recognizer, so a second call does nothing.
     */
    private void releaseRecognizer() {
        if (null != speechRecognizer) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Releases any previous recognizer first so only one instance is alive; the listener is
     * attached only when a recognition service exists, and the method returns false otherwise.
     */
    private boolean initRecognizer() {
        releaseRecognizer();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        boolean isAvailable = true;
        Log.i(logTag, "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this));
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer.setRecognitionListener(this);
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Same setup as initRecognizer, but when no recognition service exists it finishes the
     * activity instead of returning a flag; onError calls this.
     */
    private void restartRecognizer() {
        releaseRecognizer();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        Log.i(logTag, "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this));
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer.setRecognitionListener(this);
        } else {
            finish();
        }
    }

    /**
     * Builds a RECOGNIZE_SPEECH intent. It asks for US English and the free-form model, shows the
     * English phrase as the prompt, and allows at most 3 candidate results.
     */
    private Intent createRecognizerIntent(String en) {
        final Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, en);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        return speechRecognizerIntent;
    }

    /**
     * Turns a SpeechRecognizer error code into text for the log in onError; any code not listed
     * gets the generic "Didn't understand" message.
     */
    public String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "Network error";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                message = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "error from server";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "Client side error";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "No speech input";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "Insufficient permissions";
                break;
            default:
                message = "Didn't understand, please try again.";
                break;
        }
        return message;
    }

    /**
     * The positive button opens the wireless settings screen and leaves this activity open; Cancel
     * finishes the activity.
     */
    public void showInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("AlertDialog");
        builder.setMessage("This feature need internet connection?");
        builder.setPositiveButton("Connect to internet?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 200 is the request code the speaker button passes to startActivityForResult.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                data.getData().toString();
            }
            // EXTRA_RESULTS holds the candidate transcripts of the recognizer activity, at most 3
            // as requested in createRecognizerIntent.
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            for (int i = 0; i < matches.size(); i++) {
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i(logTag, "onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i(logTag, "onBufferReceived: " + buffer);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ic_menu) {
            PopupMenu popup = new PopupMenu(this.appContext, view);
            popup.inflate(R.menu.menu_option_speaking);
            int defaultLanguage = PrefsHelper.getInt(this.appContext, "pref_display_lang", 2);
            // pref_display_lang values 0, 1 and 2 map to menu items 1, 2 and 3 (English, target
            // language, the vn_lang entry), which is why the index is the stored value plus one;
            // the default 2 checks item 3.
            popup.getMenu().getItem(defaultLanguage + 1).setChecked(true);
            popup.getMenu().getItem(1).setTitle("English");
            String[] languageCodes = getResources().getStringArray(R.array.array_language);
            int index = 0;
            // Finds targetLanguage in array_language and uses the same index in
            // array_target_language, so the two arrays must list languages in the same order.
            while (index < languageCodes.length && !languageCodes[index].equals(this.targetLanguage)) {
                index++;
            }
            // When no code matches, the loop ends at the array length and the index steps back to
            // the last entry; with 5 codes and no match it becomes 4.
            if (index == languageCodes.length) {
                index--;
            }
            popup.getMenu().getItem(2).setTitle(getResources().getStringArray(
                    R.array.array_target_language)[index]);
            popup.getMenu().getItem(3).setTitle(getResources().getString(R.string.vn_lang));
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    // Each branch flips the checked mark, stores its value in pref_display_lang (2
                    // here, 1 for the target item, 0 for English), shows a toast, and broadcasts
                    // RELOAD_FLASH_CARD so reloadReceiver reloads the cards.
                    if (itemId == R.id.item_both_speaking) {
                        if (menuItem.isChecked()) {
                            menuItem.setChecked(false);
                        } else {
                            menuItem.setChecked(true);
                        }
                        PrefsHelper.putInt(appContext, "pref_display_lang", 2);

                        AppUtils.showToast(appContext, appContext.getResources().getString(R.string.vn_lang));
                        Intent intent = new Intent("RELOAD_FLASH_CARD"); //LANGUAGE CHANGED
                        intent.putExtra("xxx", "XXX");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        return true;
                    } else if (itemId != R.id.item_english_speaking) {
                        if (itemId != R.id.item_target_speaking) {
                            return false;
                        }
                        if (menuItem.isChecked()) {
                            menuItem.setChecked(false);
                        } else {
                            menuItem.setChecked(true);
                        }
                        PrefsHelper.putInt(appContext, "pref_display_lang", 1);
                        AppUtils.showToast(appContext, "Show translate language ");
                        Intent intent3 = new Intent("RELOAD_FLASH_CARD"); //LANGUAGE CHANGED
                        intent3.putExtra("xxx", "XXX");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent3);
                        return true;
                    } else { //English
                        if (menuItem.isChecked()) {
                            menuItem.setChecked(false);
                        } else {
                            menuItem.setChecked(true);
                        }
                        PrefsHelper.putInt(appContext, "pref_display_lang", 0);
                        AppUtils.showToast(appContext, "Show English language ");
                        Intent intent2 = new Intent("RELOAD_FLASH_CARD"); //LANGUAGE CHANGED
                        intent2.putExtra("xxx", "XXX");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent2);
                        return true;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getString("theme_preference_updated", "1").equals("2")) {
            setTheme(R.style.Theme_Dark);
            setContentView(R.layout.activity_voice_recognition_dark);
        } else {
            setTheme(R.style.Theme_Light);
            setContentView(R.layout.activity_voice_recognition);
        }
        this.appContext = this;
        this.titleView = findViewById(R.id.txt_title);
        this.menuButton = findViewById(R.id.ic_menu);
        this.menuButton.setOnClickListener(this);
        this.menuButton.setVisibility(View.VISIBLE);
        this.backButton = findViewById(R.id.ic_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceRecognition.this.finish();
            }
        });

        // The recognizer is created before the extras are read, and its return value is not
        // checked here.
        initRecognizer();
        showAdWhenLaidOut();
        countFullscreenClick(this);
        try {
            // The target column is read before the extras so loadPhrases can use it in every query
            // it builds.
            this.targetLanguage = sharedPreferences.getString("language_preference", "en");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.groupName = extras.getString("group_name");
                // getInt returns 0 when REQUEST_FROM is absent, and no query case handles 0.
                this.requestSource = extras.getInt("REQUEST_FROM");
                if (this.requestSource == 3) {
                    this.groupId = extras.getInt("GROUP_ID");
                    this.currentPosition = extras.getInt("LISTPOSITION");
                }
                if (this.requestSource == 1) {
                    this.currentPosition = extras.getInt("LISTPOSITION");
                }
                if (this.requestSource == 4) {
                    this.currentPosition = extras.getInt("LISTPOSITION");
                    this.groupId = extras.getInt("GROUP_ID");
                }
                if (this.requestSource == 2) {
                    this.groupLetter = extras.getString("GROUP_LETTER");
                    this.currentPosition = extras.getInt("LISTPOSITION");
                }
            }
            // The adapter starts with a null cursor and reports 0 pages until loadPhrases swaps a
            // cursor in.
            this.cardAdapter = new PhraseCardAdapter(this, null);
            this.viewPager = findViewById(R.id.view_pager);
            this.viewPager.setAdapter(this.cardAdapter);
            // Registered on the application context's LocalBroadcastManager; onDestroy unregisters
            // through the same getInstance call.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.reloadReceiver, new IntentFilter("RELOAD_FLASH_CARD"));
            this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageSelected(int pos) {

                    if (VoiceRecognition.this.requestSource == 1) {
                        VoiceRecognition.this.titleView.setText(VoiceRecognition.this.getResources().getString(R.string.your_favorite_phrases) + " (" + (pos + 1) + "/" + VoiceRecognition.this.viewPager.getAdapter().getCount() + ")");

                    } else if (VoiceRecognition.this.requestSource == 2) {
                        VoiceRecognition.this.titleView.setText("Result: '" + VoiceRecognition.this.groupLetter + "' (" + (pos + 1) + "/" + VoiceRecognition.this.viewPager.getAdapter().getCount() + ")");

                    } else if (VoiceRecognition.this.requestSource == 3) {
                        if (!VoiceRecognition.this.groupLetter.trim().equals("*")) {
                            try {
                                VoiceRecognition.this.titleView.setText(VoiceRecognition.this.groupName + " (" + (pos + 1) + "/" + VoiceRecognition.this.viewPager.getAdapter().getCount() + ")");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            VoiceRecognition.this.titleView.setText("ALL (" + (pos + 1) + "/ALL)");
                        }
                    }
                }
            });
            // Runs last, so the adapter, pager, receiver and page listener all exist before the
            // first query fills them.
            loadPhrases();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.reloadReceiver);
        releaseRecognizer();
        if (this.phraseCursor != null) {
            this.phraseCursor.close();
        }
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(logTag, "onEndOfSpeech");
        // Ends the listening session once the service reports that the user stopped speaking.
        this.speechRecognizer.stopListening();
    }

    @Override
    public void onError(int error) {
        String errorMessage = getErrorMessage(error);
        Log.i(logTag, "FAILED " + errorMessage);
        // Rebuilds the recognizer after any error; if recognition has become unavailable,
        // restartRecognizer finishes the activity.
        restartRecognizer();
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
        Log.i(logTag, "onEvent");
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        Log.i(logTag, "onPartialResults");
    }

    @Override
    protected void onPause() {
        Log.i(logTag, "pause");
        super.onPause();
        if (speechRecognizer != null) {
            // Stops listening but keeps the recognizer; onStop and onDestroy release it.
            this.speechRecognizer.stopListening();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.i(logTag, "onReadyForSpeech");
    }

    @Override
    public void onResults(Bundle bundle) {
        Log.i(logTag, "onResults");
        // The candidates are joined one per line.
        ArrayList stringArrayList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String results = "";
        for (Object item : stringArrayList) {
            results += (String) item + "\n";
        }
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    protected void onStop() {
        Log.i(logTag, "stop");
        super.onStop();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }

    /**
     * Pages over the shared cursor, one card per row; each card is built by moving the cursor to
     * its position and reading columns by name.
     */
    private class PhraseCardAdapter extends PagerAdapter {
        private Cursor cursor;
        private LayoutInflater inflater;


        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object object) {
            // instantiateItem moves the cursor again before reading, so this move does not affect
            // what any card shows.
            this.cursor.moveToPosition(i);
            viewGroup.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null cursor, as right after construction, shows zero pages.
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on each data change, so a
            // swapped cursor is fully redrawn.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            ClearListener clearListener;
            boolean isRemembered;
            boolean isFlagged;
            this.cursor.moveToPosition(position);
            LayoutInflater layoutInflater = LayoutInflater.from(VoiceRecognition.this.appContext);
            // The theme preference is read again for every card, so the card layout matches the
            // layout chosen in onCreate.
            ViewGroup cardView = (ViewGroup) layoutInflater.inflate(PreferenceManager.getDefaultSharedPreferences(VoiceRecognition.this.appContext).getString("theme_preference_updated", "1").equals("2") ? R.layout.card_view_item_dark : R.layout.card_view_item_light, viewGroup, false);
            final TextView txtEnglish = cardView.findViewById(R.id.txt_en);

            final TextView txtTarget = cardView.findViewById(R.id.txt_target);
            final ImageView btnPlay = cardView.findViewById(R.id.btn_play);
            View layoutPlayAudio = cardView.findViewById(R.id.layout_play_audio);

            final ImageView btnSpeaker = cardView.findViewById(R.id.btn_speaker);
            View layoutSpeaker = cardView.findViewById(R.id.layout_speaker);

            final ImageView btnFlag = cardView.findViewById(R.id.btn_flag);
            final ImageView btnRemember = cardView.findViewById(R.id.btn_remember);
            txtEnglish.setText(this.cursor.getString(this.cursor.getColumnIndex("en")));
            txtTarget.setText(this.cursor.getString(this.cursor.getColumnIndex(VoiceRecognition.this.targetLanguage)));
            // The id and English text are copied into final locals because the click handlers run
            // later, when the shared cursor may point at another row.
            final int phraseId = this.cursor.getInt(this.cursor.getColumnIndex("_id"));
            final String englishText = this.cursor.getString(this.cursor.getColumnIndex("en"));
            if (this.cursor.getInt(this.cursor.getColumnIndex("flag")) == 1) {
                isFlagged = true;
            } else {
                isFlagged = false;
            }
            if (this.cursor.getInt(this.cursor.getColumnIndex("isremember")) == 1) {
                isRemembered = true;
            } else {
                isRemembered = false;
            }
            // Passed to AudioPlayer so the play icon can be restored, replacing the stop icon set
            // when playback starts.
            clearListener = new ClearListener() {
                @Override
                public void onClear() {
                    btnPlay.setImageResource(R.drawable.ic_btn_play);
                }
            };
            btnFlag.setImageResource(isFlagged ? R.drawable.ic_btn_star_on : R.drawable.ic_btn_star_off);
            btnRemember.setImageResource(isRemembered ? R.drawable.ic_btn_recyle_bin : R.drawable.ic_no_recyle_bin);
            // SPEECH RECOGNITION BUTTON
            layoutSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recognition needs a network connection; without one the dialog opens
                    // instead, and with one the recognizer activity starts with request code 200,
                    // which onActivityResult checks.
                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                        showInternetDialog();
                    } else {
                        startActivityForResult(createRecognizerIntent(englishText), 200);
                    }
                }
            });

            btnRemember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current isremember value is read fresh from the database, not from the
                    // card's cursor row, because that row still shows the value from before any
                    // earlier toggle on this card.
                    int isRemember = 0;
                    try {
                        String query = "SELECT isremember FROM englishphrase where _id = " + phraseId;
                        Cursor cursor1 = DatabaseManager.getInstance().getDatabase(VoiceRecognition.this.appContext).rawQuery(query, null);
                        if (cursor1 != null) {
                            cursor1.moveToFirst();
                            isRemember = cursor1.getInt(cursor1.getColumnIndex("isremember"));
                        }
                        cursor1.close();
                        // Flips the stored value and the icon together; the list is not requeried,
                        // so under a remembered or not-remembered filter the card stays until the
                        // next reload.
                        if (isRemember == 1) {
                            btnRemember.setImageResource(R.drawable.ic_no_recyle_bin);
                            DatabaseManager.getInstance().setRemember(phraseId, false);
                            AppUtils.showToast(VoiceRecognition.this.appContext, "Marked as NOT Remembered");
                        } else {
                            btnRemember.setImageResource(R.drawable.ic_btn_recyle_bin);
                            DatabaseManager.getInstance().setRemember(phraseId, true);
                            AppUtils.showToast(VoiceRecognition.this.appContext, "Marked as Remembered");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            btnFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same read-then-flip pattern as the remember button, applied to the flag
                    // column that the bookmark queries filter on.
                    int isFlag = 0;
                    try {
                        String columnIsFlag = "SELECT flag FROM englishphrase where _id = " + phraseId;
                        Cursor cursor = DatabaseManager.getInstance().getDatabase(VoiceRecognition.this.appContext).rawQuery(columnIsFlag, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            isFlag = cursor.getInt(cursor.getColumnIndex("flag"));
                        }
                        cursor.close();
                        if (isFlag == 1) {
                            btnFlag.setImageResource(R.drawable.ic_btn_star_off);
                            DatabaseManager.getInstance().setFlag(phraseId, false);
                            AppUtils.showToast(VoiceRecognition.this.appContext, "Removed from bookmark");
                        } else {
                            btnFlag.setImageResource(R.drawable.ic_btn_star_on);
                            DatabaseManager.getInstance().setFlag(phraseId, true);
                            AppUtils.showToast(VoiceRecognition.this.appContext, "Added to bookmark");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            layoutPlayAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Switches to the stop icon before loading audio; clearListener switches
                        // it back.
                        btnPlay.setImageResource(R.drawable.ic_btn_stop);
                        String query = "SELECT data FROM englishphrase where _id = " + phraseId;
                        Cursor cursor = DatabaseManager.getInstance().getDatabase(VoiceRecognition.this.appContext).rawQuery(query, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            // The data blob for this phrase passes through
                            // MyJNIService.PlayBuffer, and the bytes it returns are what
                            // AudioPlayer plays.
                            byte[] decoded = MyJNIService.PlayBuffer(cursor.getBlob(cursor.getColumnIndex("data")));
                            AudioPlayer.getInstance().play(decoded, (Activity) VoiceRecognition.this.appContext, clearListener);
                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The card view itself is the page key, matching the identity test in
            // isViewFromObject.
            viewGroup.addView(cardView);
            return cardView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Does not close the previous cursor; loadPhrases closes it before swapping in the new
         * one.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }


        /**
         * The cursor may be null; getCount then reports no pages.
         */
        public PhraseCardAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


    }
}
