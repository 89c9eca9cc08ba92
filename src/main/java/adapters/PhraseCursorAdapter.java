/*
 * Binds each phrase row of a cursor into the review_row layout and fills its single text view from
 * one column that is chosen when the row is bound. The preference is read inside bindView, so a
 * change applies to rows bound after it without a new adapter.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bratedex.app.englishphrase.R;

import utils.PrefsHelper;

/**
 * Review rows: "en" while "pref_PREF_DISPLAY_IN_REVIEW" is true (the default), else the language
 * column. The review screen highlights the other text on a tap.
 */
public class PhraseCursorAdapter extends CursorAdapter {

    Context context;
    String language;
    int group;

    public PhraseCursorAdapter(Context context, Cursor cursor, String language, int group) {
        super(context, cursor, 0);
        this.context = context;
        this.language = language;
        this.group = group;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.review_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The preference is read through the constructor's context on every bind. The chosen
        // column must exist in the cursor, or getColumnIndex returns -1 and getString fails.
        String column = PrefsHelper.getBoolean(this.context, "pref_PREF_DISPLAY_IN_REVIEW", true) ? "en" : language;
        ((TextView) view.findViewById(R.id.review_text)).setText(cursor.getString(cursor.getColumnIndex(column)));
    }
}
