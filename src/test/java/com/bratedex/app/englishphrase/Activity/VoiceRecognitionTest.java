/*
 * Robolectric tests for the speaking practice screen, run with Vietnamese stored as the language
 * before each test. Tests reach the screen by tapping a row on the home screen's third tab and
 * replaying the intent it starts, or by building the group intent directly. They then find the
 * card in view, click its views with an idle after each, and check texts, icon resource ids,
 * toasts, database columns, the stored display setting, and intents started for network settings
 * or speech recognition.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.englishphrase.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import utils.DatabaseManager;
import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {
    /**
     * Set by start(). Every helper below reads this activity.
     */
    VoiceRecognition screen;

    @Before
    public void chooseVietnamese() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language_preference", "vi").commit();
    }

    static void idle() {
        // Runs only tasks already due; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row `row` of the home screen's third tab and opens speaking practice with the intent it sends. */
    void open(int row) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
        ListView list = (ListView) home.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2").getView();
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        // The intent the home screen started is replayed to build the practice screen.
        start(shadowOf(home.get()).getNextStartedActivity());
    }

    void start(Intent intent) {
        screen = Robolectric.buildActivity(VoiceRecognition.class, intent).setup().get();
        idle();
    }

    ViewPager pager() {
        return screen.findViewById(R.id.view_pager);
    }

    /** The card the pager shows. */
    View card() {
        for (int i = 0; i < pager().getChildCount(); i++) {
            // The card whose left edge equals the pager's scroll offset is the one displayed; its
            // neighbours are laid out too.
            if (pager().getChildAt(i).getLeft() == pager().getScrollX()) {
                return pager().getChildAt(i);
            }
        }
        throw new AssertionError("no card shown");
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View card, int id) {
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    int column(String name, int id) {
        // The cursor is closed by hand after reading the first column of the first row.
        Cursor cursor = DatabaseManager.getInstance().getDatabase(screen)
                .rawQuery("SELECT " + name + " FROM englishphrase WHERE _id = ?", new String[]{"" + id});
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void cardsOpenOnTappedPhrase() {
        // Row 22 opens the group for phrases 21 to 40 on card index 2. Cards start at phrase 21,
        // so index 2 is phrase 23, the id whose columns the star test reads.
        open(22);
        assertEquals("Review phrases from 21 to 40", text(screen.getWindow().getDecorView(), R.id.txt_title));
        assertEquals(20, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());
        assertEquals("I would like to book a room", text(card(), R.id.txt_en));
        assertEquals("Tôi muốn đặt một phòng", text(card(), R.id.txt_target));
    }

    /** The third tab's pages start at 1; page 0 is the bookmarked phrases. */
    @Test
    public void pageZeroShowsBookmarkedPhrases() {
        DatabaseManager.getInstance().open(RuntimeEnvironment.getApplication());
        // Only row 24 is bookmarked, so page 0 shows exactly one card.
        DatabaseManager.getInstance().setFlag(24, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceRecognition.class);
        intent.putExtra("REQUEST_FROM", 4);
        intent.putExtra("GROUP_ID", 0);
        intent.putExtra("LISTPOSITION", 0);
        start(intent);
        assertEquals("Your favorite phrases", text(screen.getWindow().getDecorView(), R.id.txt_title));
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("Is it far from here?", text(card(), R.id.txt_en));
    }

    @Test
    public void playShowsStopUntilClipEnds() {
        // Each clip reports 500 ms, so after 600 ms playback has ended and the play icon is back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        open(22);
        View card = card();
        click(card.findViewById(R.id.layout_play_audio));
        assertEquals(R.drawable.ic_btn_stop, image(card, R.id.btn_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.drawable.ic_btn_play, image(card, R.id.btn_play));
    }

    @Test
    public void starAndBinToggleThePhrase() {
        open(22);
        View card = card();
        // The star toggles the flag column of phrase 23, and the bin toggles its isremember
        // column, each with a toast and an icon change.
        click(card.findViewById(R.id.btn_flag));
        assertEquals("Added to bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals(1, column("flag", 23));
        assertEquals(R.drawable.ic_btn_star_on, image(card, R.id.btn_flag));
        click(card.findViewById(R.id.btn_flag));
        assertEquals("Removed from bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals(0, column("flag", 23));

        click(card.findViewById(R.id.btn_remember));
        assertEquals("Marked as Remembered", ShadowToast.getTextOfLatestToast());
        assertEquals(1, column("isremember", 23));
        assertEquals(R.drawable.ic_btn_recyle_bin, image(card, R.id.btn_remember));
        click(card.findViewById(R.id.btn_remember));
        assertEquals("Marked as NOT Remembered", ShadowToast.getTextOfLatestToast());
        assertEquals(0, column("isremember", 23));
    }

    ListView openMenu() {
        click(screen.findViewById(R.id.ic_menu));
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void menuStoresDisplayAndReloadsCards() {
        open(22);
        ListView items = openMenu();
        // Rows 1 and 2 name the two languages, and row 3 is checked at first, which is the
        // both-languages setting.
        assertEquals("English", ((MenuItem) items.getItemAtPosition(1)).getTitle());
        assertEquals("Vietnamese", ((MenuItem) items.getItemAtPosition(2)).getTitle());
        assertTrue(((MenuItem) items.getItemAtPosition(3)).isChecked());
        // English, translation, both: stored as 0, 1, 2
        for (int position = 1; position <= 3; position++) {
            // Each choice reloads the cards, so the card in view is a new view while the phrase
            // stays the same.
            View before = card();
            items = openMenu();
            // The click passes a row view built by the adapter, as a real tap would.
            items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
            idle();
            assertEquals(position - 1, PrefsHelper.getInt(screen, "pref_display_lang", -1));
            assertNotSame(before, card());
            assertEquals("I would like to book a room", text(card(), R.id.txt_en));
        }
        // The last choice is both languages, so its toast is the latest.
        assertEquals("Show both languages", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakAsksForNetworkThenStartsRecognizer() {
        open(22);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping the speaker asks for a connection. The positive button
        // opens the wireless settings.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(card().findViewById(R.id.layout_speaker));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature need internet connection?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        // Once Wi-Fi is connected, the same tap starts the speech recognizer for result code 200,
        // with the card's English text as the prompt and en-US as the language.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(card().findViewById(R.id.layout_speaker));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", started.intent.getAction());
        assertEquals("I would like to book a room", started.intent.getStringExtra("android.speech.extra.PROMPT"));
        assertEquals("en-US", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }
}
