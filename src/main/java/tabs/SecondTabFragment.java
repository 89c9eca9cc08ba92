/*
 * Reuses the first tab's reload and tap handling for the practice table with its own row adapter.
 * The typing game therefore receives the range's "group" and "flag" extras.
 */
package tabs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CursorAdapter;

import com.bratedex.app.englishphrase.Activity.Actitivy_Input_Game;

import adapters.PageRangeCursorAdapter;

/**
 * The ranges of table practice; a tap opens the range in the typing game.
 */
public class SecondTabFragment extends FirstTabFragment {

    public static SecondTabFragment newInstance() {
        return new SecondTabFragment();
    }

    @Override
    Cursor query(SQLiteDatabase db) {
        return db.rawQuery("SELECT _id, flag FROM practice ORDER BY _id ASC", null);
    }

    @Override
    CursorAdapter newAdapter(Cursor cursor) {
        return new PageRangeCursorAdapter(getActivity(), cursor, 0);
    }

    @Override
    Class<?> target() {
        return Actitivy_Input_Game.class;
    }
}
