/*
 * Robolectric tests for the bookmark screen, reached the way a user gets there: set Vietnamese as
 * the phrase language, open the database, flag the chosen phrase ids, then tap the bookmarks item
 * on the home screen and start the intent it produced. Helpers read rows through the
 * GroupRowHolder tag on each list child, pick popup items by menu id, and fold a phrase's flag and
 * remember columns into one number. The shared static helpers idle and openFromHome are also used
 * by the record-files test.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

import rows.GroupRowHolder;
import utils.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class YourBookmarkActivityTest {
    /**
     * Holds the home screen started by the latest openFromHome call; it is static because
     * openFromHome is static.
     */
    static MainActivity main;
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<YourBookmarkActivity> controller;
    YourBookmarkActivity activity;
    ListView list;

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due in that time,
     * so clicks and delayed posts take effect before a check.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the home screen, taps a bottom navigation item and starts the screen it asks for. */
    static <T extends Activity> ActivityController<T> openFromHome(Class<T> screen, int navId) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(navId);
        // The navigation tap only asks for the screen; the intent it recorded is taken here and
        // checked to name the expected class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the home screen's own intent, so any extras it adds reach the
        // screen under test.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Gives work the screen posts during setup 300 ms to run before the caller reads its
        // views.
        idle(300);
        return controller;
    }

    /** Picks an item of the popup menu shown last (androidx and framework popups alike). */
    static void choose(int itemId) {
        // The popup's content view wraps its list, so findList digs the ListView out of it.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Popup menu adapters hand back MenuItem objects, so entries are matched by item id
            // rather than by position; an id with no entry clicks nothing.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle(50);
    }

    /**
     * Depth-first search returning the first ListView at or below v; the loop stops at once when v
     * itself is a ListView, and the result is null when no child yields one.
     */
    static ListView findList(View v) {
        for (int i = 0; !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    /**
     * Order matters: the language and the flags are written before the screen opens, so its first
     * load already shows them; commit writes the preference synchronously.
     */
    void open(int... flagged) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_preference", "vi").commit();
        DatabaseManager.getInstance().open(app);
        for (int id : flagged) DatabaseManager.getInstance().setFlag(id, true);
        controller = openFromHome(YourBookmarkActivity.class, R.id.nav_bookmarks);
        activity = controller.get();
        list = activity.findViewById(R.id.mylist_bookmark);
    }

    GroupRowHolder row(int i) {
        // Lets pending list layout finish, since the row views only exist once the list has laid
        // out.
        idle(50);
        return (GroupRowHolder) list.getChildAt(i).getTag();
    }

    /** What each row shows, English/translation, "-" for a hidden line. */
    String rows() {
        idle(50);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            GroupRowHolder h = (GroupRowHolder) list.getChildAt(i).getTag();
            out.append(shown(h.fullText)).append('/').append(shown(h.translateText)).append('|');
        }
        return out.toString();
    }

    static CharSequence shown(TextView v) {
        return v.getVisibility() == View.VISIBLE ? v.getText() : "-";
    }

    /** flag * 2 + isremember of a phrase. */
    long state(int id) {
        return DatabaseUtils.longForQuery(DatabaseManager.getInstance().getDatabase(app),
                "SELECT flag * 2 + isremember FROM englishphrase WHERE _id = " + id, null);
    }

    @Test
    public void listsBookmarksInEachDisplayMode() {
        // Phrases 1 and 3 are flagged, so the list holds exactly two rows in id order.
        open(1, 3);
        String both = "Good morning/Chào buổi sáng|Nice to meet you/Rất vui được gặp bạn|";
        assertEquals(both, rows());
        activity.findViewById(R.id.menu_button).performClick();
        choose(R.id.item_english_bookmark);
        // In English-only mode, row 1's button reveals its translation while row 0 stays in the
        // mode's default.
        row(1).collapseButton.performClick();
        assertEquals("Good morning/-|Nice to meet you/Rất vui được gặp bạn|", rows());
        activity.findViewById(R.id.menu_button).performClick();
        choose(R.id.item_translated_bookmark);
        // In translation-only mode, row 0's button brings its English back and row 1 shows only
        // its translation.
        row(0).expandButton.performClick();
        assertEquals("Good morning/Chào buổi sáng|-/Rất vui được gặp bạn|", rows());
        activity.findViewById(R.id.menu_button).performClick();
        // Switching back to both lines resets every row, including the ones toggled above.
        choose(R.id.item_both_bookmark);
        assertEquals(both, rows());
    }

    @Test
    public void pinUnbookmarksAndRowLeaves() {
        open(1, 3);
        // Tapping the pin of phrase 1 clears its bookmark, so its row leaves the list and both
        // columns read 0.
        row(0).pinIcon.performClick();
        assertEquals("Nice to meet you/Rất vui được gặp bạn|", rows());
        assertEquals(0L, state(1));
    }

    @Test
    public void rowMenuAndTap() {
        // Phrases 2 and 3 are flagged, so row 1 is phrase 3.
        open(2, 3);
        row(1).menuButton.performClick();
        assertEquals("Remembered", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle());
        assertEquals(app.getString(R.string.menu_unlock), ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getTitle());
        // Marking phrase 3 remembered keeps its flag: 1*2+1 = 3.
        choose(R.id.menu_remember);
        assertEquals(3L, state(3));

        row(1).menuButton.performClick();
        // Reopening the row menu shows the remember item checked, read back from the stored state.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isChecked());
        choose(R.id.menu_copy);
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("Nice to meet you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(1).menuButton.performClick();
        choose(R.id.menu_show_detail);
        // The show-detail menu item and the row tap each start the flashcard screen, so two
        // started intents are read and both must carry request code 100, phrase id 3, source 1 and
        // list position 1.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ShowPhraseActivityViewpager.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(100, started.requestCode);
            assertEquals(3, started.intent.getIntExtra("VERB_ID", 0));
            assertEquals(1, started.intent.getIntExtra("REQUEST_FROM", 0));
            assertEquals(1, started.intent.getIntExtra("LISTPOSITION", 0));
        }

        row(1).menuButton.performClick();
        // Locking clears the flag but keeps remembered, giving 0*2+1 = 1, and the row drops out
        // leaving one.
        choose(R.id.menu_lock);
        assertEquals(1L, state(3));
        assertEquals(1, list.getCount());
    }

    @Test
    public void deleteAllAsksThenShowsEmptyView() {
        // Deleting all only happens after the confirm dialog's positive button; then the empty
        // view replaces the list and phrase 2's flag and remember columns both read 0.
        open(1, 2, 3);
        activity.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0L, state(2));
    }

    @Test
    public void navigationMenuScrollsToTopOrBackToLastPlace() {
        // Flags ids 1 to 45 so the list is long enough to scroll to position 30.
        int[] all = new int[45];
        for (int i = 0; i < all.length; i++) all[i] = i + 1;
        open(all);
        list.setSelection(30);
        idle(50);
        // Destroying the first screen before starting a fresh one checks that the last place
        // outlives the activity instance.
        controller.pause().stop().destroy();

        // The new instance is built without an intent and must start at the top rather than jump
        // back on its own.
        activity = Robolectric.buildActivity(YourBookmarkActivity.class).setup().get();
        idle(300);
        list = activity.findViewById(R.id.mylist_bookmark);
        assertEquals(0, list.getFirstVisiblePosition());
        BottomNavigationView nav = activity.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_menu);
        // Choosing scroll-to-last returns to position 30; the 2000 ms idle lets the scroll finish.
        choose(R.id.item_scroll_last);
        idle(2000);
        assertEquals(30, list.getFirstVisiblePosition());

        list.smoothScrollToPosition(44); // Robolectric only records smooth scrolls by position
        nav.setSelectedItemId(R.id.navigation_menu);
        choose(R.id.item_scroll_top);
        // Scroll-to-top is checked through the recorded smooth-scroll target, which moves from 44
        // to 0.
        assertEquals(0, shadowOf(list).getSmoothScrolledPosition());
    }
}
