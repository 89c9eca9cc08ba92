/*
 * Robolectric tests of the phrase review screen, reached by tapping a row in the home screen's
 * first tab. setUp chooses Vietnamese, makes each play record the byte size of clip.wav in the
 * cache at that moment, and starts home. open taps a row, stops home and builds the review screen
 * from the started intent; leave tears it down and resumes home, so a test can open several
 * screens in turn. Popup menus, the highlight and dialogs are reached as the newest window root,
 * and idleFor advances the clock so timed steps can be checked.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratedex.app.englishphrase.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adapters.RangeCursorAdapter;
import utils.DatabaseManager;
import utils.LocaleHelper;

@RunWith(RobolectricTestRunner.class)
public class ReviewPhraseActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Clip sizes, one per play, compared with length(data) in the database to tell which phrase's
     * clip was written before each play.
     */
    final List<Long> played = new ArrayList<>();
    ActivityController<MainActivity> home;
    ActivityController<ReviewPhraseActivity> review;

    @Before
    public void setUp() {
        LocaleHelper.setLocale(app, "vi");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(new File(app.getCacheDir(), "clip.wav").length());
            // Every clip is reported as 500 ms long, which step waits out after each play.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        home = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
    }

    /**
     * Advances the looper clock by ms and runs whatever falls due; idle(0) runs only what is due
     * now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps row position of the home screen's first tab and opens the screen it starts. */
    ReviewPhraseActivity open(int position) {
        // Matching on RangeCursorAdapter picks the first tab's list out of the several ListViews
        // in the home window.
        ListView tab = find(home.get().getWindow().getDecorView(), ListView.class, RangeCursorAdapter.class);
        tab.performItemClick(tab.getChildAt(position), position, position);
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ReviewPhraseActivity.class.getName(), started.getComponent().getClassName());
        // Home is paused and stopped as if covered by the new screen, so leave can restart it.
        home.pause().stop();
        review = Robolectric.buildActivity(ReviewPhraseActivity.class, started).setup();
        idle(0);
        return review.get();
    }

    void leave() {
        review.pause().stop().destroy();
        home.restart().start().resume();
        idle(0);
    }

    /**
     * Depth-first search that returns the first match. When adapter is given, a match must also be
     * a ListView whose adapter is of that class; with null, any instance of type matches.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, Class<?> adapter) {
        if (type.isInstance(view) && (adapter == null || adapter.isInstance(((ListView) view).getAdapter()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, adapter);
            if (found != null) return found;
        }
        return null;
    }

    /** The window shown last: a popup menu, the highlight or the dialog. */
    static View topWindow() {
        // The last name is the window added most recently; with no window the index is -1 and the
        // lookup throws.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    static void touchOutside() {
        topWindow().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(0);
    }

    /** The row of item itemId in a popup menu's list. */
    static int menuRow(ListView menu, int itemId) {
        // Scans the menu's adapter for the item; a missing item fails the test with an
        // AssertionError naming its id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) return i;
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** An item of the popup menu shown last. */
    static MenuItem menuItem(int itemId) {
        ListView menu = find(topWindow(), ListView.class, null);
        return (MenuItem) menu.getAdapter().getItem(menuRow(menu, itemId));
    }

    /** Clicks that item's row as a user would; answers whether it was checked before. */
    static boolean clickMenu(int itemId) {
        // The checked state is read before the click, so assertFalse(clickMenu(x)) means x was
        // unchecked until now and assertTrue means it was already checked.
        boolean checked = menuItem(itemId).isChecked();
        ListView menu = find(topWindow(), ListView.class, null);
        int row = menuRow(menu, itemId);
        menu.performItemClick(menu.getChildAt(row), row, row);
        idle(0);
        return checked;
    }

    static String highlight() {
        return find(topWindow(), TextView.class, null).getText().toString();
    }

    static List<String> rows(ReviewPhraseActivity a) {
        ListView list = a.findViewById(R.id.fragment_browser_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.review_text)).getText().toString());
        }
        return texts;
    }

    static void tap(ReviewPhraseActivity a, int position) {
        ListView list = a.findViewById(R.id.fragment_browser_list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle(0);
    }

    /**
     * length() on the data blob gives its size in bytes, the same measure that played records.
     */
    long clip(int id) {
        try (Cursor c = DatabaseManager.getInstance().getDatabase(app).rawQuery("SELECT length(data) FROM englishphrase WHERE _id = ?", new String[]{"" + id})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Flags on phrases 2 and 5 fill the bookmarks with those two. Row 3 opens "Phrases 41 -> 60"
     * with five rows, and the bookmark screen hides the filter and flag buttons.
     */
    @Test
    public void opensRangeAndBookmarks() {
        DatabaseManager.getInstance().setFlag(2, true);
        DatabaseManager.getInstance().setFlag(5, true);
        ReviewPhraseActivity a = open(3);
        assertEquals("Phrases 41 -> 60", ((TextView) a.findViewById(R.id.text_view_title_review)).getText().toString());
        assertEquals("[Welcome, Happy birthday, I need to go to the bank, Where is the bus stop?, Can I see the menu?]", rows(a).toString());
        leave();
        a = open(0);
        assertEquals("Bookmarked phrases", ((TextView) a.findViewById(R.id.text_view_title_review)).getText().toString());
        assertEquals("[Hello, how are you?, Good night]", rows(a).toString());
        assertEquals(View.GONE, a.findViewById(R.id.button_filter).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_flag).getVisibility());
    }

    @Test
    public void filterFollowsChoiceAndIsKept() {
        // Phrase 2 is marked studied, so among range 1's twenty rows the not-studied filter drops
        // only "Hello, how are you?" and the studied filter keeps only that phrase.
        DatabaseManager.getInstance().setRemember(2, true);
        ReviewPhraseActivity a = open(1);
        assertEquals(20, rows(a).size());
        a.findViewById(R.id.button_filter).performClick();
        assertTrue(menuItem(R.id.show_all).isChecked());
        clickMenu(R.id.show_not_studied);
        assertEquals("only show NOT STUDIED ", ShadowToast.getTextOfLatestToast());
        assertEquals("Good morning", rows(a).get(0));
        assertEquals("Nice to meet you", rows(a).get(1));
        a.findViewById(R.id.button_filter).performClick();
        assertFalse(clickMenu(R.id.show_studied));
        assertEquals("[Hello, how are you?]", rows(a).toString());
        leave();
        // The filter is kept: range 3 opens still showing studied phrases only, has none, and
        // shows the empty message; show_studied is already checked.
        a = open(3);
        assertEquals("[]", rows(a).toString());
        TextView empty = a.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No phrases marks as \"STUDIED\" ", empty.getText().toString());
        a.findViewById(R.id.button_filter).performClick();
        assertTrue(clickMenu(R.id.show_studied));
    }

    /**
     * Tapping row 0 shows its Vietnamese text and plays phrase 1's clip. button_audio mutes, so
     * row 1 shows its text but plays nothing, and a second press unmutes. button_display swaps the
     * languages, so rows show Vietnamese and the highlight shows English, and row 2 plays phrase
     * 3's clip.
     */
    @Test
    public void tapShowsOtherTextPlaysClipMutesAndSwaps() {
        ReviewPhraseActivity a = open(1);
        tap(a, 0);
        assertEquals("Chào buổi sáng", highlight());
        assertEquals(List.of(clip(1)), played);
        touchOutside();
        a.findViewById(R.id.button_audio).performClick();
        tap(a, 1);
        assertEquals("Xin chào, bạn có khỏe không?", highlight());
        assertEquals(1, played.size());
        touchOutside();
        a.findViewById(R.id.button_audio).performClick();
        a.findViewById(R.id.button_display).performClick();
        idle(20);
        ListView list = a.findViewById(R.id.fragment_browser_list);
        assertEquals("Chào buổi sáng", ((TextView) list.getChildAt(0).findViewById(R.id.review_text)).getText().toString());
        tap(a, 2);
        assertEquals("Nice to meet you", highlight());
        assertEquals(List.of(clip(1), clip(3)), played);
    }

    /**
     * Flagging range 2 and going back puts the white lock on row 2 of the first tab, while row 1
     * keeps the light blue open lock. Flagging the same range again sets Review.flag for id 2 back
     * to 0.
     */
    @Test
    public void flagShowsLockOnFirstTab() {
        ReviewPhraseActivity a = open(2);
        a.findViewById(R.id.button_flag).performClick();
        a.findViewById(R.id.button_back_repeat).performClick();
        assertTrue(a.isFinishing());
        leave();
        ListView tab = find(home.get().getWindow().getDecorView(), ListView.class, RangeCursorAdapter.class);
        View lock = tab.getChildAt(2).findViewById(R.id.lockIcon);
        assertEquals(R.drawable.ic_lock_white_24dp, shadowOf(lock.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_lock_open_lightblue_24dp, shadowOf(tab.getChildAt(1).findViewById(R.id.lockIcon).getBackground()).getCreatedFromResId());
        a = open(2);
        a.findViewById(R.id.button_flag).performClick();
        try (Cursor c = DatabaseManager.getInstance().getDatabase(app).rawQuery("SELECT flag FROM Review WHERE _id = 2", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 0);
        }
    }

    /**
     * Vietnamese texts of range 3's five rows, indexed by row.
     */
    static final String[] VI = {"Chào mừng", "Chúc mừng sinh nhật", "Tôi cần đi đến ngân hàng", "Trạm xe buýt ở đâu?", "Cho tôi xem thực đơn được không?"};

    /** One auto play step in range 3: the interval passes, the code selects a row (and sleeps 1 s), 100 ms later plays it. */
    int step(ReviewPhraseActivity a, long interval) {
        // Checks one play: after the interval plus 100 ms, the checked row's Vietnamese text is
        // highlighted, exactly one clip was played, and its size is that of phrase 41 + row (row 2
        // gives phrase 43). The following 500 ms covers the reported clip length.
        int before = played.size();
        idle(interval + 100);
        int row = ((ListView) a.findViewById(R.id.fragment_browser_list)).getCheckedItemPosition();
        assertEquals(VI[row], highlight());
        assertEquals(before + 1, played.size());
        assertEquals(clip(41 + row), (long) played.get(before));
        idle(500);
        return row;
    }

    static boolean keepsScreenOn(ReviewPhraseActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Progress 0 on the interval bar means 1 second. on_screen and auto_play_repeat start checked,
     * and clicking turns each off: keep-screen-on is cleared and play stops after the last row.
     * Rows 0 to 4 play once each, then auto play ends, the menu title reads "Auto Play" again and
     * the highlight is gone. Reopening the range shows that the interval, repeat and screen
     * settings were kept.
     */
    @Test
    public void autoPlayFollowsRowsToTheEnd() {
        ReviewPhraseActivity a = open(3);
        assertTrue(keepsScreenOn(a));
        a.findViewById(R.id.action_audio).performClick();
        idle(0);
        clickMenu(R.id.play_interval_time);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((SeekBar) dialog.findViewById(R.id.intervalSeekBar)).setProgress(0);
        assertEquals("1 seconds", ((TextView) dialog.findViewById(R.id.intervalText)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        idle(0);
        assertTrue(clickMenu(R.id.on_screen));
        assertTrue(clickMenu(R.id.auto_play_repeat));
        assertFalse(keepsScreenOn(a));
        clickMenu(R.id.auto_play);
        assertEquals("Starting auto play", ShadowToast.getTextOfLatestToast());
        for (int row = 0; row < 5; row++) {
            assertEquals(row, step(a, 1000));
        }
        idle(10000);
        assertFalse(a.isAutoPlaying());
        assertEquals(5, played.size());
        assertEquals("Auto Play", ((BottomNavigationView) a.findViewById(R.id.bottom_navigation_phrase_review)).getMenu().getItem(2).getTitle().toString());
        assertFalse(a.highlighter.isHighlighted());
        leave();
        a = open(3);
        assertFalse(keepsScreenOn(a));
        a.findViewById(R.id.action_audio).performClick();
        idle(0);
        assertEquals("Interval: 1 seconds", menuItem(R.id.play_interval_time).getTitle().toString());
        assertFalse(menuItem(R.id.auto_play_repeat).isChecked());
    }

    /**
     * With only two bookmarks, auto play refuses and asks for three items. In range 3, play wraps
     * from row 4 back to row 0. Turning on shuttle_play, unchecked until then, gives ten steps in
     * an order other than 0 to 4 twice. Pausing the screen stops auto play, and nothing more plays
     * in the next 10 s.
     */
    @Test
    public void autoPlayRefusesShortListRepeatsShufflesAndStopsWhenLeft() {
        DatabaseManager.getInstance().setFlag(2, true);
        DatabaseManager.getInstance().setFlag(5, true);
        ReviewPhraseActivity a = open(0);
        a.findViewById(R.id.action_audio).performClick();
        idle(0);
        clickMenu(R.id.auto_play);
        assertEquals("Need at least 3 items in list", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isAutoPlaying());
        leave();
        a = open(3);
        a.findViewById(R.id.action_audio).performClick();
        idle(0);
        clickMenu(R.id.auto_play);
        for (int row : new int[]{0, 1, 2, 3, 4, 0}) {
            assertEquals(row, step(a, 3000));
        }
        a.findViewById(R.id.action_audio).performClick();
        idle(0);
        assertFalse(clickMenu(R.id.shuttle_play));
        clickMenu(R.id.auto_play);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            order.add(step(a, 3000));
        }
        assertNotEquals(List.of(0, 1, 2, 3, 4, 0, 1, 2, 3, 4), order);
        review.pause();
        assertFalse(a.isAutoPlaying());
        assertEquals("Auto Play", ((BottomNavigationView) a.findViewById(R.id.bottom_navigation_phrase_review)).getMenu().getItem(2).getTitle().toString());
        int count = played.size();
        idle(10000);
        assertEquals(count, played.size());
    }
}
