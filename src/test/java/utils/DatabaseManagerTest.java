/*
 * Robolectric tests for DatabaseManager and search over the bundled phrase table: bookmark and
 * remember flags written through the manager and read back after the database is closed, flags in
 * the practice and review tables, search by English substring and by unaccented Vietnamese prefix,
 * and accent removal that keeps string length. ids runs raw SQL and joins the first column of each
 * row.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adapters.PhraseSearchAdapter;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Joins the first column of each row with commas, for example "3,30"; no rows give "".
     */
    private String ids(String sql) {
        StringBuilder ids = new StringBuilder();
        try (Cursor cursor = DatabaseManager.getInstance().getDatabase(context).rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                ids.append(ids.length() == 0 ? "" : ",").append(cursor.getInt(0));
            }
        }
        return ids.toString();
    }

    @Test
    public void flagsPersistAcrossReopenUntilAllBookmarksAreRemoved() {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);
        // The bundled table holds 45 phrases.
        assertEquals("45", ids("SELECT count(*) FROM englishphrase"));
        DatabaseManager.getInstance().setFlag(7, true);
        DatabaseManager.getInstance().setFlag(3, true);
        // Phrase 7 is flagged then unflagged, so only 3 and 30 stay flagged, and 30 alone is
        // remembered.
        DatabaseManager.getInstance().setFlag(7, false);
        DatabaseManager.getInstance().setFlag(30, true);
        DatabaseManager.getInstance().setRemember(30, true);

        // Closing the handle forces the next query to open the database again, so the checks read
        // what was stored, not cached state.
        db.close();
        assertEquals("3,30", ids("SELECT _id FROM englishphrase where flag = 1 ORDER by _id ASC"));
        assertEquals("30", ids("SELECT _id FROM englishphrase where isremember = 1"));

        // Removing all bookmarks clears only the flags; phrase 30 stays remembered.
        DatabaseManager.getInstance().removeAllBookmarks();
        assertEquals("", ids("SELECT _id FROM englishphrase where flag = 1"));
        assertEquals("30", ids("SELECT _id FROM englishphrase where isremember = 1"));
    }

    @Test
    public void practiceFlagIsStoredForItsRangeAndTableOnly() {
        DatabaseManager.getInstance().getDatabase(context);
        // Each call touches one row of the named table: row 2 of Review and row 0 of practice get
        // flag 1, and the later call with 0 clears Review row 2.
        DatabaseManager.getInstance().updatePracticeFlag("Review", 1, 2);
        DatabaseManager.getInstance().updatePracticeFlag("practice", 1, 0);
        assertEquals("2", ids("SELECT _id FROM Review where flag = 1"));
        assertEquals("0", ids("SELECT _id FROM practice where flag = 1"));
        DatabaseManager.getInstance().updatePracticeFlag("Review", 0, 2);
        assertEquals("", ids("SELECT _id FROM Review where flag = 1"));
    }

    @Test
    public void searchMatchesEnglishPrefixesAndUnaccentedVietnamese() {
        PhraseSearchAdapter adapter = new PhraseSearchAdapter(context, null, "en");
        try (Cursor cursor = adapter.runQueryOnBackgroundThread("good")) {
            // "good" matches ten rows, each containing it in any case in its English.
            assertEquals(10, cursor.getCount());
            while (cursor.moveToNext()) {
                assertTrue(cursor.getString(cursor.getColumnIndex("en")).toLowerCase().contains("good"));
            }
        }

        // The same adapter picks up the language change, so the next search runs against the
        // Vietnamese column.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language_preference", "vi").commit();
        try (Cursor cursor = adapter.runQueryOnBackgroundThread("chuc")) {
            assertTrue(cursor.getCount() >= 4);
            while (cursor.moveToNext()) {
                // "chuc" has no accents yet matches rows whose Vietnamese, once unaccented, starts
                // with "Chuc".
                assertTrue(AppUtils.removeAccents(cursor.getString(cursor.getColumnIndex("vi"))).startsWith("Chuc"));
            }
        }
    }

    @Test
    public void removeAccentsKeepsTheLengthSoHighlightsLineUp() {
        // Đ becomes D and each accented vowel its plain letter, one character for one, so an index
        // found in the plain text marks the same place in the original.
        String vietnamese = "Đường đến nhà ga ở đâu?";
        String plain = AppUtils.removeAccents(vietnamese);
        assertEquals("Duong den nha ga o dau?", plain);
        assertEquals(vietnamese.length(), plain.length());
    }
}
