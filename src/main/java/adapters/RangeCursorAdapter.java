/*
 * Binds a cursor of page ranges to list rows, each showing a range label built from its _id and a
 * lock icon chosen by its flag column. The theme preference is read once when the adapter is built
 * and picks the row layout in newView. newView creates a RangeHolder, fills it with the row's
 * title and icon views and keeps it as the view tag, so bindView can reuse them on recycled rows
 * without looking the views up again.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.R;

public class RangeCursorAdapter extends CursorAdapter {

    Context context;
    Cursor cursor;
    String themeValue;

    public RangeCursorAdapter(Context context, Cursor c, int row) {
        // Flags 0 registers no content observer and no auto-requery, so the rows change only when
        // a new cursor is swapped in.
        super(context, c, 0);
        this.context = context;
        this.cursor = c;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        themeValue = preferences.getString("theme_preference_updated", "1");
    }

    /**
     * Holds the title and lock icon of one row. PageRangeCursorAdapter also stores this holder in
     * its rows.
     */
    public static class RangeHolder {
        public TextView title;
        public ImageView icon;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        RangeHolder rangeHolder = (RangeHolder) view.getTag();

        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        // For example, _id 1 gives 1 -> 20 and _id 5 gives 81 -> 100. An _id of 0 shows the
        // menu_lock text instead of a range.
        if (id == 0) {
            rangeHolder.title.setText(context.getString(R.string.menu_lock));
        } else {
            // each range covers 20 phrases
            int startPoint = (id - 1) * 20;
            rangeHolder.title.setText(this.context.getString(R.string.range) + " " + (startPoint + 1) + " -> " + (startPoint + 20));
        }


        // Only a flag of 1 counts as locked, and every other value gets the open-lock icon.
        if (cursor.getInt(cursor.getColumnIndex("flag")) == 1) {
            rangeHolder.icon.setBackgroundResource(R.drawable.ic_lock_white_24dp);
        } else {
            if (themeValue.equals("2")) {
                rangeHolder.icon.setBackgroundResource(R.drawable.ic_lock_open_lightblue_24dp);
            } else {
                rangeHolder.icon.setBackgroundResource(R.drawable.ic_lock_open_lightblue_24dp);
            }

        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        RangeHolder rangeHolder = new RangeHolder();
        // Only "2" selects the purple layout. Both layouts must contain rangeText and lockIcon
        // views, since bindView uses the holder's fields directly.
        if (themeValue.equals("2")) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.country_item_purple, parent, false);

            rangeHolder.title = view.findViewById(R.id.rangeText);
            rangeHolder.icon = view.findViewById(R.id.lockIcon);

            view.setTag(rangeHolder);

            return view;

        } else {
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.country_item, parent, false);

            rangeHolder.title = view.findViewById(R.id.rangeText);
            rangeHolder.icon = view.findViewById(R.id.lockIcon);

            view.setTag(rangeHolder);

            return view;
        }

    }
}
