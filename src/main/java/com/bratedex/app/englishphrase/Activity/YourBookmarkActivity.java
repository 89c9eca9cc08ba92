/*
 * Shows the phrases flagged as bookmarks (flag = 1 in the englishphrase table) in a list, using a
 * dark or light layout chosen from preferences. onCreate sets up the toolbar and bottom
 * navigation, then posts loadBookmarksTask 200 ms later. That task builds the PhraseGroupAdapter
 * over a cursor, wires item clicks and registers the reload receiver. From then on every refresh
 * goes through the local broadcast "RELOAD_LIST_GROUP_BOOKMARK", which onResume, the delete-all
 * dialog and the display menu all send, and the receiver swaps in a fresh cursor. The first
 * visible row is saved on destroy and read back by the "scroll to last" menu item.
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
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.englishphrase.R;

import java.util.ArrayList;

import adapters.PhraseGroupAdapter;

import ads.BannerActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import utils.DatabaseManager;
import utils.PrefsHelper;
import utils.AppUtils;

public class YourBookmarkActivity extends BannerActivity
        implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {
    ImageButton deleteButton, backButton, menuButton, extraButton;
    /**
     * language is a column name in englishphrase; onCreate sets both language and defaultLanguage
     * from "language_preference", falling back to "en".
     */
    String language = "", themeValue, defaultLanguage = "en";
    Context context;
    ArrayList bookmarkItems;
    PopupMenu popupMenu;
    TextView emptyView;
    int selectedIndex = -1;
    private SQLiteDatabase database;
    BottomNavigationView bottomNav;
    private int position = 0;
    /**
     * Created in onCreate; it holds the delayed first load, which onDestroy cancels.
     */
    private Handler handler;

    @Override
    protected void onDestroy() {
        if (listView != null) {
            // Stores the first visible row under the key that item_scroll_last reads, so a later
            // visit to this screen can jump back to it.
            PrefsHelper.putInt(context, "PREF_BOOKMARK_POSITIONEnglish", listView.getFirstVisiblePosition());
        }
        super.onDestroy();
        // Drops loadBookmarksTask if the activity is destroyed within the 200 ms delay, so the
        // load never runs against a finished activity.
        handler.removeCallbacks(loadBookmarksTask);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every "RELOAD_LIST_GROUP_BOOKMARK" broadcast re-runs the bookmark query through
     * reloadBookmarks.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("RELOAD_LIST_GROUP_BOOKMARK");
            reloadBookmarks();
        }
    };
    /**
     * Opens the shared database, runs the same query as loadBookmarksTask and hands the new cursor
     * to the existing adapter through changeCursor. If the adapter was never built, the cursor is
     * not used. Synchronized so that broadcasts cannot interleave two reloads, and any exception
     * is only printed.
     */
    private synchronized void reloadBookmarks() {
        try {
            database = DatabaseManager.getInstance().getDatabase(context);
            // language is concatenated as the second text column. For example, a language of "fr"
            // selects "_id, en, fr, flag, isremember, data", so the adapter gets the English text
            // plus the chosen translation.
            String query = "SELECT _id, en, " + language
                    + ", flag ,isremember,data FROM englishphrase where flag = 1 ORDER by _id ASC ";
            Cursor cursor = database.rawQuery(query, null);
            // adapter stays null until loadBookmarksTask has run, so a reload before then does
            // nothing.
            if (cursor != null && adapter != null) {
                adapter.changeCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        themeValue = sharedPref.getString("theme_preference_updated", "1");
        // "2" selects the dark theme and layout
        if (themeValue.equals("2")) {
            setTheme(R.style.AppTheme0);
            setContentView(R.layout.activity_your_bookmark_dark);
        } else {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_your_bookmark);
        }
        context = this;
        bottomNav = findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(this);
        TextView titleTxt = findViewById(R.id.toolbar_title);
        titleTxt.setText(getResources().getString(R.string.title_bookmarks));
        ImageButton editButton = findViewById(R.id.edit_button);
        editButton.setVisibility(View.GONE);
        deleteButton = findViewById(R.id.delete_button);
        backButton = findViewById(R.id.back_button);
        extraButton = findViewById(R.id.extra_button);
        extraButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(this);
        menuButton.setVisibility(View.VISIBLE);
        // Must exist before the postDelayed call below and before onDestroy's removeCallbacks.
        this.handler = new Handler();
        showAdWhenLaidOut();
        countFullscreenClick(this);
        // The same value drives the SQL column and the language shown in the display menu.
        defaultLanguage = language = sharedPref.getString("language_preference", "en");
        bookmarkItems = new ArrayList();
        this.listView = findViewById(R.id.mylist_bookmark);
        emptyView = findViewById(R.id.empty_view);
        View view = findViewById(R.id.empty_view);
        // The list shows empty_view instead whenever the cursor has no rows.
        listView.setEmptyView(view);


        // The list is filled 200 ms later on the main thread. Until then adapter is null and the
        // receiver is not registered, so the broadcast from the first onResume is not received.
        handler.postDelayed(loadBookmarksTask, 200);
    }

    /**
     * First load: builds the adapter over the bookmark cursor, then attaches the touch and click
     * listeners and registers the reload receiver. The second try block runs even if the query
     * failed, so clicks and reloads are still wired.
     */
    private Runnable loadBookmarksTask = new Runnable() {
        @Override
        public void run() {
            try {
                database = DatabaseManager.getInstance().getDatabase(context);
                String sql = "SELECT _id, en, " + language
                        + ", flag ,isremember,data FROM englishphrase where flag = 1 ORDER by _id ASC ";

                Cursor cursor = database.rawQuery(sql, null);
                adapter = new PhraseGroupAdapter(cursor, context, language, 0, "Bookmark");
                listView.setAdapter(adapter);

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            try {
                listView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Any touch on the list hides the soft keyboard. Returning false lets the
                        // list still handle the scroll or click.
                        AppUtils.hideKeyboard((Activity) context);
                        return false;
                    }
                });


                listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView listView, View view, int position, long id) {
                        try {
                            // The list item at a position is the adapter's Cursor placed on that
                            // row, so _id is read straight from it.
                            final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                            int phraseId = cursor.getInt(cursor.getColumnIndex("_id"));

                            Intent showPhraseIntent = new Intent(context, ShowPhraseActivityViewpager.class);
                            Bundle b = new Bundle();
                            b.putInt("VERB_ID", phraseId);
                            // Marks this screen as the caller, passing the phrase id and the row
                            // position to the viewer.
                            b.putInt("REQUEST_FROM", 1);
                            b.putInt("LISTPOSITION", position);
                            showPhraseIntent.putExtras(b);
                            // Request code 100 is the one onActivityResult checks.
                            startActivityForResult(showPhraseIntent, 100);
                        } catch (Exception e) {

                        }
                    }
                });

                // The receiver is registered only here, after the adapter exists, and onDestroy
                // unregisters it.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("RELOAD_LIST_GROUP_BOOKMARK"));
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on each resume so bookmarks changed in the phrase viewer show up on return;
        // only the action matters to the receiver.
        Intent intentreloadListGroup = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
        intentreloadListGroup.putExtra("xxx", "XXX");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentreloadListGroup);
    }

    ListView listView;
    PhraseGroupAdapter adapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_button:
                new AlertDialog.Builder(YourBookmarkActivity.this)
                        .setTitle("Delete Recent Words")
                        .setMessage("Are you sure you want to delete ALL bookmark?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // After all bookmarks are removed in the database, the broadcast
                                // below re-runs the query, which then returns no rows and shows
                                // the empty view.
                                DatabaseManager.getInstance().removeAllBookmarks();
                                Intent intentreloadListGroup = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
                                intentreloadListGroup.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(YourBookmarkActivity.this.context).sendBroadcast(intentreloadListGroup);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            case R.id.back_button:
                finish();
                return;
            case R.id.menu_button:
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.inflate(R.menu.menu_display_bookmark);
                // "pref_display_lang" holds 0 for English, 1 for translated and 2 for both, as the
                // handlers below store. Item currentSetting + 1 is checked, so the default 2
                // checks item 3, the "both" entry, and item 0 is never checked here.
                int currentSetting = PrefsHelper.getInt(this.context, "pref_display_lang", 2);
                popupMenu.getMenu().getItem(currentSetting + 1).setChecked(true);
                popupMenu.getMenu().getItem(1).setTitle("English");
                String[] languageCodes = getResources().getStringArray(R.array.pref_language_values);
                // find the current language code, falling back to the last entry
                int i = 0;
                while (i < languageCodes.length && !languageCodes[i].equals(language)) {
                    i++;
                }
                // If the current language is not in pref_language_values, the loop ends at length
                // and the last entry is used. For example, with 5 codes and no match, i goes to 5
                // and then to 4.
                if (i == languageCodes.length) {
                    i--;
                }
                // The entries array is indexed with the position found in the values array, so the
                // two arrays must list languages in the same order.
                popupMenu.getMenu().getItem(2).setTitle(getResources().getStringArray(R.array.pref_language_entries)[i]);
                popupMenu.getMenu().getItem(3).setTitle(getResources().getString(R.string.menu_both_languages));
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intentreloadListGroup;
                        switch (item.getItemId()) {

                            case R.id.item_both_bookmark:

                                // Flips the check mark for this open menu only; the next time the
                                // menu is built, its check comes from the stored preference.
                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Saves "both" (2), then broadcasts a reload so the list is
                                // rebuilt from a fresh cursor.
                                PrefsHelper.putInt(YourBookmarkActivity.this.context, "pref_display_lang", 2);
                                Toast.makeText(YourBookmarkActivity.this.context, "Show both ", Toast.LENGTH_SHORT).show();
                                intentreloadListGroup = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
                                intentreloadListGroup.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(YourBookmarkActivity.this.context).sendBroadcast(intentreloadListGroup);
                                return true;


                            case R.id.item_translated_bookmark:

                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Saves "translated" (1) and reloads the list the same way.
                                PrefsHelper.putInt(YourBookmarkActivity.this.context, "pref_display_lang", 1);
                                Toast.makeText(YourBookmarkActivity.this.context, "Show Translate ", Toast.LENGTH_SHORT).show();
                                intentreloadListGroup = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
                                intentreloadListGroup.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(YourBookmarkActivity.this.context).sendBroadcast(intentreloadListGroup);
                                return true;


                            case R.id.item_english_bookmark:

                                if (item.isChecked()) item.setChecked(false);
                                else item.setChecked(true);
                                // Saves "English" (0) and reloads the list the same way.
                                PrefsHelper.putInt(YourBookmarkActivity.this.context, "pref_display_lang", 0);
                                Toast.makeText(YourBookmarkActivity.this.context, "Show English Phrases ", Toast.LENGTH_SHORT).show();
                                intentreloadListGroup = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
                                intentreloadListGroup.putExtra("xxx", "XXX");
                                LocalBroadcastManager.getInstance(YourBookmarkActivity.this.context).sendBroadcast(intentreloadListGroup);
                                return true;


                            default:
                                return false;
                        }
                    }
                });
                return;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the phrase viewer started from a row returns RESULT_OK, this screen also returns
        // RESULT_OK and closes, so the result passes up to its own caller.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Shows the banner again when the navigation popup closes (navigation_menu hides it), but only
     * for users who are not subscribed.
     */
    PopupMenu.OnDismissListener dismissListener = new PopupMenu.OnDismissListener() {
        @Override
        public void onDismiss(PopupMenu menu) {
            AdView mAdView = findViewById(R.id.adView);
            if (mAdView != null && !AppUtils.isSubscribed(context)) {
                mAdView.setVisibility(View.VISIBLE);
            }

        }
    };
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_back:
                // Back returns RESULT_OK to the caller, while navigation_done below closes without
                // setting a result.
                setResult(RESULT_OK, new Intent());
                finish();
                return true;
            case R.id.navigation_menu:
                // The banner is hidden while the popup is open; dismissListener restores it.
                AdView mAdView = findViewById(R.id.adView);
                if (mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                }
                popupMenu = new PopupMenu(YourBookmarkActivity.this.context, findViewById(R.id.navigation_menu));
                popupMenu.inflate(R.menu.menu_navigation_bookmark);
                popupMenu.show();
                popupMenu.setOnDismissListener(dismissListener);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.item_scroll_last:
                                AppUtils.showToast(YourBookmarkActivity.this.context, "Scroll to last");
                                YourBookmarkActivity.this.listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The position saved by onDestroy of an earlier visit to
                                        // this screen, or 0 if none was saved.
                                        int pos = PrefsHelper.getInt(YourBookmarkActivity.this.context, "PREF_BOOKMARK_POSITIONEnglish", 0);

                                        YourBookmarkActivity.this.listView.smoothScrollToPositionFromTop(pos, 0);
                                    }
                                });
                                return true;
                            case R.id.item_scroll_top:
                                AppUtils.showToast(YourBookmarkActivity.this.context, "Scroll to top");
                                listView.post(new Runnable() {
                                    public void run() {
                                        listView.smoothScrollToPosition(0);

                                    }
                                });


                                return true;
                            default:
                                return false;
                        }
                    }
                });
                return true;
            case R.id.navigation_done:
                finish();
                return true;
        }
        return false;
    }
}
