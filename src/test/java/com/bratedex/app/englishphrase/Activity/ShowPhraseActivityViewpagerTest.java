/*
 * Robolectric tests for the phrase card pager. The screen is opened from a bookmarks list, a
 * search result, a word-of-day notification, or a group and position intent. setUp stores
 * Vietnamese as the language and makes every media player report a 500 ms clip. Each time a player
 * is created, the id of the database row whose blob equals the cached clip.wav is added to played,
 * so tests can assert which phrase sounded and in what order. Helpers find the card in view by
 * matching a child's left edge to the pager's scroll. They tap views inside that card, wait by
 * advancing the main looper and drawing a frame, and flag or read rows of the englishphrase table.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notifications.WordOfDayNotifier;
import utils.AppUtils;
import utils.DatabaseManager;
import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class ShowPhraseActivityViewpagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row ids in the order their players were created. -1 means no row matched the clip, and -2
     * means the clip or a row could not be read.
     */
    final List<Integer> played = new ArrayList<>();
    /**
     * Kept so a test can pause, stop or destroy the screen and then reopen it.
     */
    ActivityController<ShowPhraseActivityViewpager> controller;
    ShowPhraseActivityViewpager a;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_preference", "vi").commit();
        // Every data source reports a 500 ms duration with no preparation delay, so waiting 600 ms
        // lets a clip finish.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> played.add(clipId()));
    }

    @Test
    public void bookmarkCardsCountSwipesAndToggleFlags() {
        // Rows 3, 5 and 7 are bookmarked. Tapping list row 1 therefore opens the second of three
        // cards, "(2/3)".
        flag(3, 5, 7);
        DatabaseManager.getInstance().setRemember(5, true);
        YourBookmarkActivity list = Robolectric.buildActivity(YourBookmarkActivity.class).setup().get();
        idle(300);
        shadowOf((ListView) list.findViewById(R.id.mylist_bookmark)).performItemClick(1);
        open(shadowOf(list).getNextStartedActivityForResult().intent);
        assertTrue(title(), title().endsWith("(2/3)"));
        assertCard("Good night", "Chúc ngủ ngon");
        assertIcon(R.drawable.favorite_filled_48px, R.id.id_fovorite);
        assertIcon(R.drawable.star_filled_48px, R.id.id_OK);

        ViewPager pager = a.findViewById(R.id.view_pager);
        // A fake drag left by 70% of the width moves the pager to the next card. Idling with a
        // drawn frame lets the scroll settle.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idle(1000);
        assertEquals("Phrases (3/3)", title());
        assertCard("Thank you very much", "Cảm ơn bạn rất nhiều");
        tap(R.id.id_fovorite);
        assertEquals("Removed from bookmark", ShadowToast.getTextOfLatestToast());
        assertIcon(R.drawable.favorite_48px, R.id.id_fovorite);
        tap(R.id.id_OK);
        assertEquals("Marked as Remembered", ShadowToast.getTextOfLatestToast());
        // Removing the bookmark and marking the phrase remembered is stored as flag 0 and
        // isremember 1. The two taps below reverse both values.
        assertEquals("0,1", column(7, "flag") + "," + column(7, "isremember"));
        tap(R.id.id_fovorite);
        tap(R.id.id_OK);
        assertEquals("Marked as NOT Remembered", ShadowToast.getTextOfLatestToast());
        assertEquals("1,0", column(7, "flag") + "," + column(7, "isremember"));
    }

    @Test
    public void searchResultOpensOnTappedRowWithItsFlags() {
        flag(5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.search_text)).setText("good");
        ListView results = main.findViewById(R.id.search_list);
        shadowOf(results).performItemClick(2);
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("Result: 'good' (3/" + results.getCount() + ")", title());
        assertCard("Good night", "Chúc ngủ ngon");
        assertIcon(R.drawable.favorite_filled_48px, R.id.id_fovorite);
        assertIcon(R.drawable.star_48px, R.id.id_OK);
    }

    @Test
    public void wordOfDayNotificationOpensOnItsPhrase() {
        // Source setting "2" is shown as bookmarked phrases on the settings screen. With only row
        // 9 flagged, the notification must point at that phrase.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_preference_updated", "2").commit();
        flag(9);
        Notification n = WordOfDayNotifier.buildNotification(app);
        // The content intent may hold several intents; the last one is the one that opens the
        // phrase screen.
        Intent[] sent = shadowOf(n.contentIntent).getSavedIntents();
        open(sent[sent.length - 1]);
        assertEquals("Result: 'Have a good day' (1/1)", title());
        assertCard("Have a good day", "Chúc một ngày tốt lành");
    }

    @Test
    public void displayLanguageRedrawsEveryCardAndShowHideReveals() {
        openRange(1, 4);
        a.findViewById(R.id.btn_language).performClick();
        choose(R.id.menu_display_lang_english);
        // English is stored as 0. The default of 2 makes a missing value fail.
        assertEquals(0, PrefsHelper.getInt(app, "pref_display_lang", 2));
        // Every laid-out card is checked, not only the one in view, so neighbouring pages must
        // also be redrawn.
        assertEveryCard(View.VISIBLE, View.GONE);
        // In English-only mode the toggle shows the hidden translation and hides it again.
        tap(R.id.show_hide_language);
        assertEquals(View.VISIBLE, card().findViewById(R.id.language_text_2).getVisibility());
        tap(R.id.show_hide_language);
        assertEquals(View.GONE, card().findViewById(R.id.language_text_2).getVisibility());

        a.findViewById(R.id.btn_language).performClick();
        choose(R.id.menu_display_lang_translate);
        assertEveryCard(View.GONE, View.VISIBLE);
        tap(R.id.show_hide_text1);
        assertCard("Good night", "Chúc ngủ ngon");

        a.findViewById(R.id.btn_language).performClick();
        choose(R.id.menu_display_lang_display_both);
        assertEveryCard(View.VISIBLE, View.VISIBLE);
        // With both languages shown, the card's toggle is hidden.
        assertEquals(View.GONE, card().findViewById(R.id.show_hide_language).getVisibility());
    }

    @Test
    public void playPlaysTheCardsClipAndRestoresTheIcon() {
        openRange(1, 4);
        tap(R.id.play_button);
        // Group 1, position 4 is row 5, so its clip is the one played. The icon stays red until
        // the 500 ms clip ends.
        assertEquals(Arrays.asList(5), played);
        assertIcon(R.drawable.ic_play_circle_outline_40dp_red, R.id.nav_autoplay);
        idle(600);
        assertIcon(R.drawable.ic_play_circle_outline_40dp, R.id.nav_autoplay);
    }

    @Test
    public void autoPlayPagesThroughCardsAtTheStoredIntervalUntilLeft() {
        flag(3, 5, 7);
        // REQUEST_FROM 1 with no other extras shows the bookmarked rows 3, 5 and 7, in that order.
        open(new Intent().putExtra("REQUEST_FROM", 1));
        autoPlayMenu(R.id.menu_auto_play_interval);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.intervalSeekBar)).setProgress(0);
        dialog.findViewById(R.id.saveIntervalButton).performClick();
        controller.pause().stop().destroy();

        open(new Intent().putExtra("REQUEST_FROM", 1));
        autoPlayMenu(R.id.menu_autoplay);
        assertEquals("Starting audio playing automatically", ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(Arrays.asList(3), played);
        idle(4600);
        // Within 5.6 s four clips play, wrapping from the last card back to the first, which
        // leaves the pager on card 0.
        assertEquals(Arrays.asList(3, 5, 7, 3), played);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
        // Pausing the screen stops autoplay: no further clip plays in 5 s, and the menu title
        // returns to "Auto Play".
        controller.pause();
        idle(5000);
        assertEquals(4, played.size());
        assertEquals("Auto Play", navAutoPlay().getTitle().toString());
    }

    @Test
    public void autoPlayWithoutRepeatPlaysEachCardOnceShufflesAndACardButtonStopsIt() {
        flag(3, 5, 7);
        open(new Intent().putExtra("REQUEST_FROM", 1));
        // Turning repeat off makes autoplay play each card once and then stop by itself.
        autoPlayMenu(R.id.menu_auto_play_repeat_one);
        choose(R.id.menu_autoplay);
        idle(20000);
        assertEquals(Arrays.asList(3, 5, 7), played);
        assertEquals("Auto Play", navAutoPlay().getTitle().toString());

        // With shuffle on, three more clips play. The sixth clip must belong to the card in view.
        autoPlayMenu(R.id.menu_auto_play_shuffle);
        choose(R.id.menu_autoplay);
        assertEquals("Playing...", navAutoPlay().getTitle().toString());
        idle(10800);
        assertEquals(6, played.size());
        int shown = ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem();
        assertEquals(Arrays.asList(3, 5, 7).get(shown), played.get(5));
        // Tapping a card button stops autoplay, so no clip plays in the next 10 s.
        tap(R.id.id_OK);
        idle(10000);
        assertEquals(6, played.size());
        assertEquals("Auto Play", navAutoPlay().getTitle().toString());
    }

    @Test
    public void autoPlayMenuRefusesFewCardsAndTogglesScreenOn() {
        flag(3, 5);
        open(new Intent().putExtra("REQUEST_FROM", 1));
        // The keep-screen-on flag starts set. The menu clears it and stores false. Autoplay
        // refuses to start with only two cards.
        assertTrue(screenOn());
        autoPlayMenu(R.id.menu_auto_play_screen_on);
        assertFalse(screenOn());
        assertFalse(PrefsHelper.getBoolean(app, "PREF_SCREEN_ON", true));
        autoPlayMenu(R.id.menu_autoplay);
        assertEquals("Need at least 3 items in list", ShadowToast.getTextOfLatestToast());
        idle(10000);
        assertTrue(played.isEmpty());
    }

    @Test
    public void recordAsksPermissionThenWritesAWavThatListenPlays() throws Exception {
        // Each read sleeps 10 ms and fills up to 320 bytes with the value 7. That is about 32,000
        // bytes per second, matching 16 kHz 16-bit mono.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                sleep(10);
                Arrays.fill(b, off, off + Math.min(size, 320), (byte) 7);
                return Math.min(size, 320);
            }
        });
        openRange(1, 4);
        File wav = new File(AppUtils.getRecordDirectory(app), "Good night.wav");
        // Listening before any recording exists only shows a toast.
        tap(R.id.listen_button);
        assertEquals("Please record your voice!", ShadowToast.getTextOfLatestToast());
        tap(R.id.record_button);
        // Without the permission, the tap only requests RECORD_AUDIO. The icon stays idle and no
        // file is written.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertIcon(R.drawable.ic_record_36dp, R.id.id_record);
        assertFalse(wav.exists());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.record_button);
        assertIcon(R.drawable.ic_record_36dp_red, R.id.id_record);
        // Polls for up to 100 rounds of 50 ms real sleep plus a 10 ms idle, until the status shows
        // one second recorded.
        for (int i = 0; i < 100 && !status().equals("Recording 1s"); i++) {
            sleep(50);
            idle(10);
        }
        assertEquals("Recording 1s", status());
        tap(R.id.record_button);
        sleep(200);
        idle(10);
        assertIcon(R.drawable.ic_record_36dp, R.id.id_record);
        assertEquals("", status());
        // At least one second of audio is expected: 16,000 × 2 = 32,000 bytes. Byte 44, the first
        // data byte after the header, holds the source's value 7.
        assertWav(wav, 16000 * 2);
        assertEquals(7, Files.readAllBytes(wav.toPath())[44]);

        tap(R.id.listen_button);
        assertIcon(R.drawable.ic_volume_up_36dp_blue, R.id.id_listen);
        // Listening plays a copy of the recording from the cache's clip.wav, compared byte for
        // byte with the file.
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(app.getCacheDir(), "clip.wav").toPath()));
        idle(600);
        assertIcon(R.drawable.ic_volume_up_48px, R.id.id_listen);
    }

    @Test
    public void recordStopsByItselfAfterTheMaxTime() throws Exception {
        // A one-second limit is stored. The source overrides nothing, so its default reads are
        // used.
        PrefsHelper.putInt(app, "pref_maxrecord_time", 1);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
        });
        openRange(1, 0);
        tap(R.id.record_button);
        // Waits while the record icon is red, for at most 100 rounds.
        for (int i = 0; i < 100 && icon(R.id.id_record) == R.drawable.ic_record_36dp_red; i++) {
            sleep(50);
            idle(10);
        }
        assertIcon(R.drawable.ic_record_36dp, R.id.id_record);
        File wav = new File(AppUtils.getRecordDirectory(app), "Good morning.wav");
        // Exactly one second of data after the 44-byte header: 16,000 × 2 = 32,000 bytes.
        assertEquals(44 + 32000, wav.length());
        assertWav(wav, 32000);
    }

    // --- helpers

    void open(Intent intent) {
        // Intents built by the tests get the screen's class. Intents taken from other screens must
        // already target it.
        if (intent.getComponent() == null) intent.setClass(app, ShowPhraseActivityViewpager.class);
        assertEquals(ShowPhraseActivityViewpager.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ShowPhraseActivityViewpager.class, intent).setup();
        a = controller.get();
        idle(100);
    }

    void openRange(int group, int position) {
        open(new Intent().putExtra("REQUEST_FROM", 4).putExtra("GROUP_ID", group).putExtra("LISTPOSITION", position));
    }

    void autoPlayMenu(int item) {
        ((View) a.findViewById(R.id.bottom_nav).findViewById(R.id.nav_autoplay)).performClick();
        idle(10);
        choose(item);
    }

    void choose(int id) {
        // The latest popup's content is a list of MenuItem rows. The row with the matching id is
        // clicked, and the test fails if none matches.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
                idle(100);
                return;
            }
        }
        fail("no menu item " + id);
    }

    MenuItem navAutoPlay() {
        // The autoplay entry is item 2 of the bottom navigation menu, and its title changes while
        // playing.
        return ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav)).getMenu().getItem(2);
    }

    boolean screenOn() {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    View card() {
        ViewPager pager = a.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager also lays out neighbouring cards. Only the card whose left edge equals the
            // scroll offset is in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no card in view");
    }

    void tap(int id) {
        card().findViewById(id).performClick();
        idle(10);
    }

    String status() {
        return ((TextView) card().findViewById(R.id.status)).getText().toString();
    }

    String title() {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    void assertCard(String en, String translation) {
        assertEquals(en, ((TextView) card().findViewById(R.id.language_text_1)).getText().toString());
        assertEquals(translation, ((TextView) card().findViewById(R.id.language_text_2)).getText().toString());
        assertEquals(View.VISIBLE, card().findViewById(R.id.language_text_1).getVisibility());
        assertEquals(View.VISIBLE, card().findViewById(R.id.language_text_2).getVisibility());
    }

    void assertEveryCard(int en, int translation) {
        ViewPager pager = a.findViewById(R.id.view_pager);
        // More than one child is required so that neighbouring cards are checked too.
        assertTrue(pager.getChildCount() > 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(en, pager.getChildAt(i).findViewById(R.id.language_text_1).getVisibility());
            assertEquals(translation, pager.getChildAt(i).findViewById(R.id.language_text_2).getVisibility());
        }
    }

    void assertIcon(int drawable, int view) {
        assertEquals(drawable, icon(view));
    }

    int icon(int view) {
        // The shadow reports the resource id the drawable was loaded from, which is how the icons
        // are compared.
        return shadowOf(((ImageView) card().findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks the little-endian RIFF header. The chunk size at offset 4 is the file length minus 8,
     * the sample rate at offset 24 is 16000, and the data size at offset 40 is the file length
     * minus 44 and at least minData.
     */
    static void assertWav(File wav, int minData) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
        assertEquals("data", new String(b.array(), 36, 4));
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals(16000, b.getInt(24));
        assertEquals(b.capacity() - 44, b.getInt(40));
        assertTrue(b.getInt(40) >= minData);
    }

    void flag(int... ids) {
        // Gets the database before flagging, so setFlag runs on an opened database.
        DatabaseManager.getInstance().getDatabase(app);
        for (int id : ids) DatabaseManager.getInstance().setFlag(id, true);
    }

    int column(int id, String column) {
        try (Cursor c = DatabaseManager.getInstance().getDatabase(app).rawQuery("SELECT " + column + " FROM englishphrase WHERE _id = ?", new String[]{"" + id})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    int clipId() {
        // Scans every row and compares its blob with the cached clip. A missing clip file lands in
        // the catch and gives -2.
        try (Cursor c = DatabaseManager.getInstance().getDatabase(app).rawQuery("SELECT _id, data FROM englishphrase", null)) {
            byte[] clip = Files.readAllBytes(new File(app.getCacheDir(), "clip.wav").toPath());
            while (c.moveToNext()) {
                if (Arrays.equals(clip, c.getBlob(1))) return c.getInt(0);
            }
            return -1;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Wraps InterruptedException in an unchecked exception so the audio source override can call
     * it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets time pass, then draws a frame (the pager settles its scroll while drawn). */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Before open() sets a, only the looper advances. A 1×1 bitmap is enough to run the draw
        // pass.
        if (a != null) a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
