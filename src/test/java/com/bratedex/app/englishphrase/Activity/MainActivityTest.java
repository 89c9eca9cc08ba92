/*
 * Robolectric tests of the home screen. Each starts MainActivity through its full setup and idles
 * the main looper before looking at views. They check the three-tab pager, the intents that tab
 * rows and search results start, the bottom navigation targets and the search highlighting, and
 * that rotation keeps the same activity while hiding the banner in landscape. Native graphics mode
 * lets the first test also draw the screen into a PNG.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.englishphrase.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import tabs.ThirdTabFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The README's start command: opens the home screen and prints what it shows. */
    @Test
    public void startShowsHomeScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs queued work so the pager's fragments and lists exist before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.root);
        StringBuilder shown = new StringBuilder();
        collectTexts(root, shown);
        System.out.println("Home screen shows:\n" + shown);

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Review", pager.getAdapter().getPageTitle(0));
        // The first tab's rows list ranges, so "Range 21 -> 40" is among the texts once that tab
        // has filled its list.
        assertTrue(shown.toString().contains("Range 21 -> 40"));
        // Writing the PNG is best effort: if drawing or native code fails, the RuntimeException or
        // UnsatisfiedLinkError is printed and the test goes on. The path is relative to the
        // working directory.
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/home-screen.png");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("No PNG: " + e);
        }
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame shows the activity handles the change itself rather than being recreated, so
        // the banner check reads the same view tree.
        assertSame(activity, controller.configurationChange().get());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // lays the landscape screen out before turning back
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait, the banner container is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_container).getVisibility());
    }

    /**
     * Walks the tree depth first; a hidden view and everything inside it are skipped. A ListView
     * is checked before the ViewGroup branch, since it is one, and its rows are rebuilt from the
     * adapter for every item rather than taken from its laid-out children, so rows off screen are
     * listed too and none twice. Each non-empty text goes on its own line, indented two spaces.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // With no adapter the loop condition fails at once and the list adds nothing.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collectTexts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shows tab position and clicks its row; answers the activity that the tap started. */
    private Intent clickTabRow(MainActivity activity, int tab, int row) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switching without animation lets one idle settle the page.
        pager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
        // Passes a freshly bound row view and the adapter's id for that row to the click listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // Robolectric returns null here if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Review tab row 2 sends group 2 and flag 0, and game tab row 0 sends group 0. The phrase tab
     * holds 45 rows, and row 22 opens VoiceRecognition with REQUEST_FROM 4, GROUP_ID 2 and
     * LISTPOSITION 2.
     */
    @Test
    public void tabsOpenTheirScreensWithTheRangeOrPage() {
        MainActivity activity = start();

        Intent review = clickTabRow(activity, 0, 2);
        assertEquals(ReviewPhraseActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(2, review.getIntExtra("group", -1));
        assertEquals(0, review.getIntExtra("flag", -1));

        Intent game = clickTabRow(activity, 1, 0);
        assertEquals(Actitivy_Input_Game.class.getName(), game.getComponent().getClassName());
        assertEquals(0, game.getIntExtra("group", -1));

        // Phrase 23 sits on page 2 (ids 21 to 40) at place 2.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView phrases = (ListView) ((ThirdTabFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2)).getView();
        assertEquals(45, phrases.getAdapter().getCount());
        Intent voice = clickTabRow(activity, 2, 22);
        assertEquals(VoiceRecognition.class.getName(), voice.getComponent().getClassName());
        assertEquals(4, voice.getIntExtra("REQUEST_FROM", -1));
        assertEquals(2, voice.getIntExtra("GROUP_ID", -1));
        assertEquals(2, voice.getIntExtra("LISTPOSITION", -1));
        // The third tab dropped the first tab's view; back there, its new list shows the ranges.
        assertEquals(2, clickTabRow(activity, 0, 2).getIntExtra("group", -1));
    }

    /**
     * Typing "good" shows ten results. In the first one, exactly one span with a non-zero
     * background covers the query, matched ignoring case; spans whose colour is 0 are not counted.
     * Tapping result 3 sends the query as GROUP_LETTER with REQUEST_FROM 2 and LISTPOSITION 3.
     * Clearing the field hides the list and empties its adapter.
     */
    @Test
    public void searchListsHighlightedMatchesAndOpensTheTappedOne() {
        MainActivity activity = start();
        EditText search = activity.findViewById(R.id.search_text);
        ListView results = activity.findViewById(R.id.search_list);

        search.setText("good");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(10, results.getAdapter().getCount());
        TextView english = results.getAdapter().getView(0, null, results).findViewById(R.id.searchFullText);
        Spanned text = (Spanned) english.getText();
        int highlighted = 0;
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            if (span.getBackgroundColor() != 0) {
                assertEquals("good", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().toLowerCase());
                highlighted++;
            }
        }
        assertEquals(1, highlighted);

        results.performItemClick(null, 3, results.getAdapter().getItemId(3));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPhraseActivityViewpager.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("REQUEST_FROM", -1));
        assertEquals("good", intent.getStringExtra("GROUP_LETTER"));
        assertEquals(3, intent.getIntExtra("LISTPOSITION", -1));

        search.setText("");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void bottomNavigationOpensBookmarksRecordingsAndSettings() {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation_view);
        int[] items = {R.id.nav_bookmarks, R.id.nav_records, R.id.nav_settings};
        Class<?>[] screens = {YourBookmarkActivity.class, YourRecordFilesActivity.class, SettingActivity.class};
        // Each item is selected in turn; getNextStartedActivity takes the intent off the queue, so
        // each check sees only the screen that item started.
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Types word into the home screen's search field and binds result row into a new view. */
    private TextView searchRow(MainActivity activity, String word, int row) {
        ((EditText) activity.findViewById(R.id.search_text)).setText(word);
        ListView results = activity.findViewById(R.id.search_list);
        // Binding through the adapter gives a row even if it is not laid out.
        return results.getAdapter().getView(row, null, results).findViewById(R.id.searchFullText);
    }

    /**
     * With "you?" the highlight in "Hello, how are you?" at row 2 is exactly "you?", question mark
     * included. "(you" still binds a row without failing and lists "Can you help me?" first,
     * although that text has no parenthesis.
     */
    @Test
    public void searchWithPunctuationBindsRowsAndHighlightsItAsTyped() {
        MainActivity activity = start();
        Spanned text = (Spanned) searchRow(activity, "you?", 2).getText();
        assertEquals("Hello, how are you?", text.toString());
        StringBuilder highlighted = new StringBuilder();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            if (span.getBackgroundColor() != 0) {
                highlighted.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
            }
        }
        assertEquals("you?", highlighted.toString());
        assertEquals("Can you help me?", searchRow(activity, "(you", 0).getText().toString());
    }
}
