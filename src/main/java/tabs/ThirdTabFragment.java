/*
 * Lists all phrases with the en column, the chosen language's column and group_cataloge, reloading
 * on each resume like the other tabs. A tap does not read the cursor. It turns the row id into a
 * page of 20 and a position on that page for speaking practice.
 */
package tabs;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.Activity.VoiceRecognition;

import adapters.PhraseCursorAdapter3;

/**
 * Every phrase in the chosen language; a tap opens speaking practice on the page of 20 that holds
 * the phrase.
 */
public class ThirdTabFragment extends FirstTabFragment {

    public static ThirdTabFragment newInstance() {
        return new ThirdTabFragment();
    }

    String language() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("language_preference", "en");
    }

    @Override
    Cursor query(SQLiteDatabase db) {
        return db.rawQuery("SELECT _id, en, " + language() + ", group_cataloge FROM englishphrase ORDER BY _id ASC", null);
    }

    @Override
    CursorAdapter newAdapter(Cursor cursor) {
        return new PhraseCursorAdapter3(getActivity(), cursor, 0, language());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), VoiceRecognition.class);
        intent.putExtra("REQUEST_FROM", 4);
        // With ids counted from 1, id 45 gives 44 / 20 + 1 = page 3 and 44 % 20 = position 4. Id
        // 20 gives page 1, position 19.
        intent.putExtra("GROUP_ID", (int) (id - 1) / 20 + 1);
        intent.putExtra("LISTPOSITION", (int) (id - 1) % 20);
        startActivity(intent);
    }
}
