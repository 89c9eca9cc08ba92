/*
 * Robolectric tests for the phrase typing game, run with Vietnamese chosen. Each test calls open,
 * which starts the home screen, taps a row on its second tab and builds the game from the intent
 * that tap produced; the fields home and game hold those two activities. click and keyboard idle
 * the main looper, so queued work has run before texts, toasts, dialogs, colours or database rows
 * are checked.
 */
package com.bratedex.app.englishphrase.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class Actitivy_Input_GameTest {
    ActivityController<MainActivity> home;
    Actitivy_Input_Game game;

    /**
     * Runs before every test. commit writes the choice synchronously, so it is in place before
     * open starts any activity, and the Vietnamese question texts checked below depend on it.
     */
    @Before
    public void chooseVietnamese() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language_preference", "vi").commit();
    }

    /**
     * Taps and page changes queue work on the main looper; idle runs all of it so the checks that
     * follow see its effects.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView secondTab() {
        return (ListView) home.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView();
    }

    /** Taps row `row` of the home screen's second tab and starts the game with the intent it sends. */
    void open(int row) {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        ListView list = secondTab();
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the game is built here
        // from that intent and its extras.
        game = Robolectric.buildActivity(Actitivy_Input_Game.class, intent).setup().get();
        idle();
    }

    void click(int id) {
        game.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    void type(String answer) {
        ((EditText) game.findViewById(R.id.answerInput)).setText(answer);
    }

    /**
     * The cast expects a plain ColorDrawable behind the feedback text; its ARGB value is
     * 0xFFFF0000 after a wrong answer and 0xFF00FF00 after a right one.
     */
    int feedbackColour() {
        return ((ColorDrawable) game.findViewById(R.id.feedbackText).getBackground()).getColor();
    }

    /**
     * Row 2 opens the range titled "Chapter 21 -> 40", whose first question appears after
     * repeat_btn. Row 0 opens the bookmarks; no flag is set here, so a toast shows and the answer
     * field stays hidden.
     */
    @Test
    public void startsRangeOrSaysNoneBookmarked() {
        open(2);
        assertEquals("Chapter 21 -> 40", text(R.id.title));
        click(R.id.repeat_btn);
        assertEquals("Nhà ga xe lửa ở đâu?", text(R.id.questionText));
        assertEquals(View.VISIBLE, game.findViewById(R.id.answerInput).getVisibility());

        open(0);
        assertEquals("Bookmarked phrases", text(R.id.title));
        click(R.id.repeat_btn);
        assertEquals("Please bookmark the pharse, there is no phase items in bookmark!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, game.findViewById(R.id.answerInput).getVisibility());
    }

    @Test
    public void answersAreMarkedScoredAndListed() {
        // The database is opened here because setFlag runs before any activity exists; flags on
        // phrases 21 and 22 give the bookmark round exactly two questions.
        DatabaseManager.getInstance().open(RuntimeEnvironment.getApplication());
        DatabaseManager.getInstance().setFlag(21, true);
        DatabaseManager.getInstance().setFlag(22, true);
        open(0);
        click(R.id.repeat_btn);
        click(R.id.submit_btn);
        assertEquals("Please input your answer!", ShadowToast.getTextOfLatestToast());

        type("Where is the bus station?");
        click(R.id.submit_btn);
        assertEquals(0xFFFF0000, feedbackColour());
        // Feedback reads correct/answered/percentage: one wrong answer gives 0/1/0.00%, and the
        // next question appears right away.
        assertEquals("0/1/0.00%", text(R.id.feedbackText));
        assertEquals("Một vé giá bao nhiêu?", text(R.id.questionText));

        // This differs from "how much is a ticket?" in case, doubled and edge spaces and a
        // trailing full stop, yet it counts as right, giving 1/2/50.00%.
        type(" how MUCH is  a ticket?. ");
        ((EditText) game.findViewById(R.id.answerInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(0xFF00FF00, feedbackColour());
        assertEquals("1/2/50.00%", text(R.id.feedbackText));

        click(R.id.skip_btn);
        Dialog score = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) score.findViewById(R.id.correct_score)).getText().toString());
        assertEquals("1", ((TextView) score.findViewById(R.id.wrong_score)).getText().toString());
        // OK closes the score dialog and opens a result list with one row per question asked, in
        // order.
        score.findViewById(R.id.ok_button).performClick();
        idle();
        assertFalse(score.isShowing());
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.result_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("✗ Nhà ga xe lửa ở đâu? where is the train station? Where is the bus station?", row(rows, 0));
        assertEquals("✓ Một vé giá bao nhiêu? how much is a ticket?  how MUCH is  a ticket?. ", row(rows, 1));
        assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, game.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Binds one result row through the adapter and joins its mark, phrase, stored answer and typed
     * answer with single spaces; the length check keeps a space off the front.
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.result_mark, R.id.result_phrase, R.id.result_answer, R.id.result_typed}) {
            shown.append(shown.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return shown.toString();
    }

    @Test
    public void skipShowsAnswerAndNextPlaysClip() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every source the media player is given and reports each clip as 500 ms long, so
        // played lists exactly what the game asked to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        open(2);
        click(R.id.repeat_btn);
        click(R.id.skip_btn);
        assertEquals("Where is the train station?", ShadowToast.getTextOfLatestToast());
        assertEquals("Nhà ga xe lửa ở đâu?", text(R.id.questionText));

        // Next writes the current phrase's audio to clip.wav in the cache and plays that file
        // once; its bytes must equal the data blob of phrase 21, the first phrase of this range.
        click(R.id.next_btn);
        File clip = new File(game.getCacheDir(), "clip.wav");
        assertEquals(Collections.singletonList(DataSource.toDataSource(clip.getPath())), played);
        Cursor cursor = DatabaseManager.getInstance().getDatabase(game).rawQuery("SELECT data FROM englishphrase WHERE _id = 21", null);
        cursor.moveToFirst();
        assertArrayEquals(cursor.getBlob(0), Files.readAllBytes(clip.toPath()));
        cursor.close();
    }

    @Test
    public void practiceFlagShowsOnSecondTab() {
        open(2);
        click(R.id.vocab_learning_mode_change_btn);
        Cursor cursor = DatabaseManager.getInstance().getDatabase(game).rawQuery("SELECT flag FROM practice WHERE _id = 2", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        game.finish();
        // Home returns through stop and restart, as when the user comes back, and its second tab
        // then shows the lock icon on row 2.
        home.pause().stop().restart().start().resume();
        idle();
        View icon = secondTab().getChildAt(2).findViewById(R.id.lockIcon);
        assertEquals(R.drawable.ic_lock_white_24dp, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    /**
     * After one wrong answer, restart_btn brings back the state before the round. Starting again
     * gives the first question and a score counted from zero, so the next wrong answer reads 0/1,
     * not 0/2.
     */
    @Test
    public void restartStartsOver() {
        open(2);
        click(R.id.repeat_btn);
        type("wrong");
        click(R.id.submit_btn);
        assertEquals("Một vé giá bao nhiêu?", text(R.id.questionText));
        click(R.id.restart_btn);
        assertEquals(View.VISIBLE, game.findViewById(R.id.repeat_btn).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.answerInput).getVisibility());
        click(R.id.repeat_btn);
        assertEquals("Nhà ga xe lửa ở đâu?", text(R.id.questionText));
        type("wrong");
        click(R.id.submit_btn);
        assertEquals("0/1/0.00%", text(R.id.feedbackText));
    }

    /**
     * Under Robolectric a window's visible frame is the display's size: the keyboard takes its
     * bottom, then the window's global layout listeners run.
     */
    static void keyboard(View root, int height) {
        // The display height becomes the root's height minus the keyboard height: 250 shrinks the
        // visible frame by 250 px, and 0 restores it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getRootView().getHeight() - height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
    }

    /**
     * While a 250 px keyboard shows, the banner container and bottom navigation are hidden. The
     * first back press only closes the keyboard; once the frame is full height both bars return,
     * and the second press finishes the game.
     */
    @Test
    public void keyboardHidesBannerAndBackClosesItFirst() {
        open(2);
        click(R.id.repeat_btn);
        View root = game.findViewById(R.id.root);
        EditText input = game.findViewById(R.id.answerInput);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard(root, 250);
        assertEquals(View.GONE, game.findViewById(R.id.ad_view_container).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.bottom_navigation_view).getVisibility());

        click(R.id.back_btn);
        assertFalse(game.isFinishing());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        keyboard(root, 0);
        assertEquals(View.VISIBLE, game.findViewById(R.id.ad_view_container).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.bottom_navigation_view).getVisibility());
        click(R.id.back_btn);
        assertTrue(game.isFinishing());
    }
}
