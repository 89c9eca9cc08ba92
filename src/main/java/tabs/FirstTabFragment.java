/*
 * Lists the rows of one table and opens a screen for the tapped row. The query, the adapter and
 * the target screen are kept in separate methods that the other tab fragments override. Each
 * resume runs the query again: the adapter is built once, and after that the new cursor is swapped
 * in. A tap reads _id and flag from the adapter's cursor at that position and passes them as the
 * extras "group" and "flag".
 */
package tabs;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratedex.app.englishphrase.Activity.ReviewPhraseActivity;
import com.bratedex.app.englishphrase.R;

import adapters.RangeCursorAdapter;
import utils.DatabaseManager;

/**
 * The ranges of table Review; a tap opens the range in ReviewPhraseActivity. The list reloads on
 * every resume, so a flag set there shows on return.
 */
public class FirstTabFragment extends Fragment implements AdapterView.OnItemClickListener {
    ListView listView;
    CursorAdapter adapter;

    public static FirstTabFragment newInstance() {
        return new FirstTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole layout is the ListView, and onResume relies on it having been set here first.
        listView = (ListView) inflater.inflate(R.layout.fragment_tab_list, container, false);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = query(DatabaseManager.getInstance().getDatabase(getActivity()));
        if (adapter == null) {
            adapter = newAdapter(cursor);
        } else {
            // changeCursor closes the old cursor, so each resume leaves only the newest cursor
            // open.
            adapter.changeCursor(cursor);
        }
        listView.setAdapter(adapter);
    }

    Cursor query(SQLiteDatabase db) {
        // CursorAdapter needs the _id column, and flag is read again on a tap.
        return db.rawQuery("SELECT _id, flag FROM Review ORDER BY _id ASC", null);
    }

    CursorAdapter newAdapter(Cursor cursor) {
        return new RangeCursorAdapter(getActivity(), cursor, 0);
    }

    Class<?> target() {
        return ReviewPhraseActivity.class;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        Intent intent = new Intent(getActivity(), target());
        intent.putExtra("group", cursor.getInt(cursor.getColumnIndex("_id")));
        intent.putExtra("flag", cursor.getInt(cursor.getColumnIndex("flag")));
        startActivity(intent);
    }
}
