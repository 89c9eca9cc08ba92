/*
 * Robolectric tests for the recordings screen, which lists the files in the app's record
 * directory. Each test writes files of chosen size and modification time into that directory, then
 * opens the screen through the home screen's records navigation item via the bookmark test's
 * openFromHome. Rows are read as the text of their name, date and size views joined by "|", and
 * checks cover ordering, the playback intent sent through the file provider, multi-select deletion
 * and deleting everything after a confirm dialog.
 */
package com.bratedex.app.englishphrase.Activity;

import static com.bratedex.app.englishphrase.Activity.YourBookmarkActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.*;
import android.widget.*;

import com.bratedex.app.englishphrase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class YourRecordFilesActivityTest {
    /**
     * Fixed base time in milliseconds, so the modification times and their formatted dates are
     * known and offsets decide sort order.
     */
    static final long T = 1700000000000L;
    Application app = RuntimeEnvironment.getApplication();
    File dir = AppUtils.getRecordDirectory(app);
    YourRecordFilesActivity activity;
    ListView list;

    /**
     * Creates the file at the wanted length by setLength, without writing its contents, then
     * stamps its modification time.
     */
    void record(String name, long size, long time) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(time);
    }

    void open() {
        activity = YourBookmarkActivityTest.openFromHome(YourRecordFilesActivity.class, R.id.nav_records).get();
        list = activity.findViewById(R.id.mylist_bookmark);
    }

    /**
     * Builds "name|date|size" from one row's three text views, for example "Good night|<date>|3.00
     * MB".
     */
    String row(int i) {
        View v = list.getChildAt(i);
        return ((TextView) v.findViewById(R.id.fullText)).getText() + "|" + ((TextView) v.findViewById(R.id.category)).getText()
                + "|" + ((TextView) v.findViewById(R.id.translateText)).getText();
    }

    @Test
    public void listsNewestFirstAndTapPlaysThroughFileProvider() throws Exception {
        // 524288 bytes is 512 KB and 3145728 bytes is 3 MB; notes.txt is newest but must not be
        // listed, leaving two rows.
        record("Good morning.wav", 524288, T);
        record("Good night.wav", 3145728, T + 60000);
        record("notes.txt", 10, T + 120000);
        open();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        assertEquals(2, list.getCount());
        // Newest first: the file stamped T + 60000 comes before the one at T, and the extension is
        // dropped from the shown name.
        assertEquals("Good night|" + format.format(new Date(T + 60000)) + "|3.00 MB", row(0));
        assertEquals("Good morning|" + format.format(new Date(T)) + "|512.00 KB", row(1));

        // Row 1 is Good morning; tapping it sends a view intent for audio whose content URI has
        // the space encoded as %20 and which grants read permission.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/*", intent.getType());
        assertEquals("content://com.bratedex.app.englishphrase.fileProvider/records/Good%20morning.wav", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the provider with that URI reports the real file length, proving the URI
        // resolves to the recorded file.
        try (Cursor c = app.getContentResolver().query(intent.getData(), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(524288, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void longPressSelectsAndDeleteRemovesSelected() throws Exception {
        // Phrase 0 to Phrase 3 are stamped one second apart, so the list shows Phrase 3, 2, 1, 0.
        for (int i = 0; i < 4; i++) record("Phrase " + i + ".wav", 1000, T + i * 1000);
        open();
        View second = list.getChildAt(1);
        // Touch point at the centre of row 1, which is Phrase 2.
        float x = second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout turns the press into a long click, which starts the
        // list's selection mode.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The ListView keeps its selection action mode in a private field, read here to check the
        // title and drive its menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Once selection mode is on, a tap on row 3 (Phrase 0) adds it to the selection, giving
        // the count of two.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals("2 Selected", mode.getTitle().toString());

        // Deleting the selection removes Phrase 2 and Phrase 0 from both the list and the folder,
        // leaving Phrase 3 then Phrase 1.
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        idle(50);
        assertEquals(2, list.getCount());
        assertTrue(row(0).startsWith("Phrase 3|") && row(1).startsWith("Phrase 1|"));
        assertEquals(2, dir.list().length);
        assertTrue(new File(dir, "Phrase 3.wav").exists() && new File(dir, "Phrase 1.wav").exists());
    }

    @Test
    public void deleteAllAsksThenEmptiesFolderAndList() throws Exception {
        record("Good morning.wav", 100, T);
        record("Good night.wav", 100, T + 1000);
        open();
        assertEquals(2, list.getCount());
        // Nothing is deleted until the dialog's positive button is pressed; then the folder and
        // list are empty and the empty view replaces the list.
        activity.findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(0, dir.list().length);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
