/*
 * Shows one list row per page range read from a cursor, with the same labels, icons and layouts as
 * RangeCursorAdapter and using its RangeHolder. The theme preference is read once in the
 * constructor, so newView and bindView both follow the theme that was set when the adapter was
 * built. newView inflates a row and stores its holder as the view tag, and bindView reads that tag
 * back, so bindView depends on views made by this newView.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.R;

public class PageRangeCursorAdapter extends CursorAdapter {

    Context context;
    Cursor cursor;
    String themeValue;

    public PageRangeCursorAdapter(Context context, Cursor c, int row) {
        // Flags 0 asks CursorAdapter for neither auto-requery nor a content observer, so the rows
        // change only when a new cursor is swapped in.
        super(context, c, 0);
        this.context = context;
        this.cursor = c;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        themeValue = preferences.getString("theme_preference_updated", "1");
    }



    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        RangeCursorAdapter.RangeHolder rangeHolder = (RangeCursorAdapter.RangeHolder) view.getTag();

        int id = cursor.getInt(cursor.getColumnIndex("_id"));

        // An _id of 0 gets the menu_lock text. Any other id n names phrases (n-1)*20+1 to n*20, so
        // id 3 gives 41 -> 60.
        if (id == 0) {
            rangeHolder.title.setText(context.getString(R.string.menu_lock));
        } else {
            // each range covers 20 phrases
            int startPoint = (id - 1) * 20;
            rangeHolder.title.setText(this.context.getString(R.string.range) + " " + (startPoint + 1) + " -> " + (startPoint + 20));
        }


        // A flag of 1 shows the closed white lock, and any other value shows the open light-blue
        // lock.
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

        RangeCursorAdapter.RangeHolder rangeHolder = new RangeCursorAdapter.RangeHolder();
        // A theme value of "2" picks the purple layout. Any other value, including the default
        // "1", picks country_item.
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
