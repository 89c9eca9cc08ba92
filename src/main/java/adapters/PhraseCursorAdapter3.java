/*
 * Binds rows of a phrase cursor into list rows. Each row shows a phrase from a caller-chosen
 * language column, its English text from the "en" column, and a label image chosen by the row's
 * "group_cataloge" number. The theme preference is read once at construction and decides, in
 * newView, which of two row layouts is inflated. newView also builds a PhraseViewHolder and stores
 * it as the row's tag, and bindView reads that tag back on every bind, so a row must come from
 * newView before bindView sees it.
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

public class PhraseCursorAdapter3 extends CursorAdapter {

    Context context;
    Cursor cursor;
    /**
     * Holds the "theme_preference_updated" value as read once in the constructor. "2" selects the
     * dark row layout, and any other value, including the default "1", selects the light one. A
     * later change to the preference only takes effect in a newly created adapter.
     */
    String themeSetting;
    /**
     * Must name a column present in every cursor given to this adapter, because bindView looks it
     * up by name for each row.
     */
    String textColumn; // Column used for the primary text

    public PhraseCursorAdapter3(Context context, Cursor cursor, int flags, String textColumn) {
        super(context, cursor, 0);
        this.context = context;
        this.cursor = cursor;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        themeSetting = prefs.getString("theme_preference_updated", "1");
        this.textColumn = textColumn; // Initialize with passed value
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast relies on the tag set in newView; a row view created any other way carries no
        // PhraseViewHolder here.
        PhraseViewHolder holder = (PhraseViewHolder) view.getTag();

        // Retrieve data from the cursor
        int category = cursor.getInt(cursor.getColumnIndex("group_cataloge"));        
        String primaryText = cursor.getString(cursor.getColumnIndex(textColumn)); // Column for native text
        String englishText = cursor.getString(cursor.getColumnIndex("en")); // "en" for English text

        // Bind data to the views in the holder
        holder.primaryText.setText(primaryText);
        holder.secondaryText.setText(englishText);

        // Set the appropriate label resource based on category
        switch (category) {
            case 0:
                holder.icon.setImageResource(R.drawable.label0);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.label1);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.label2);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.label3);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.label4);
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.label6);
                break;
            case 7:
                holder.icon.setImageResource(R.drawable.label7);
                break;
            case 8:
                holder.icon.setImageResource(R.drawable.label8);
                break;
            case 9:
                holder.icon.setImageResource(R.drawable.label9);
                break;
            case 10:
                holder.icon.setImageResource(R.drawable.label10);
                break;
            case 11:
                holder.icon.setImageResource(R.drawable.label11);
                break;
            case 12:
                holder.icon.setImageResource(R.drawable.label12);
                break;
            case 13:
                holder.icon.setImageResource(R.drawable.label13);
                break;
            case 14:
                holder.icon.setImageResource(R.drawable.label14);
                break;
            case 15:
                holder.icon.setImageResource(R.drawable.label15);
                break;
            case 16:
                holder.icon.setImageResource(R.drawable.label16);
                break;
            case 17:
                holder.icon.setImageResource(R.drawable.label17);
                break;
            case 18:
                holder.icon.setImageResource(R.drawable.label18);
                break;
            case 19:
                holder.icon.setImageResource(R.drawable.label19);
                break;
            case 20:
                holder.icon.setImageResource(R.drawable.label20);
                break;
            case 21:
                holder.icon.setImageResource(R.drawable.label21);
                break;
            case 22:
                holder.icon.setImageResource(R.drawable.label22);
                break;
            case 23:
                holder.icon.setImageResource(R.drawable.label23);
                break;
            default:
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        PhraseViewHolder holder = new PhraseViewHolder();

        // The choice uses the value captured in the constructor, so every row inflated by one
        // adapter uses the same layout.
        int layoutId = themeSetting.equals("2") ? R.layout.listview_meaning_row_dark : R.layout.listview_meaning_row;
        // Passing parent with attachToRoot false gives the row the list's layout params without
        // adding it; the list adds the returned view itself.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        // Initialize and assign the views to the ViewHolder
        holder.primaryText = view.findViewById(R.id.japaneseTextView);
        holder.secondaryText = view.findViewById(R.id.secondary_text_view);
        holder.icon = view.findViewById(R.id.label_json);

        // Attach the holder to the view
        view.setTag(holder);
        return view;
    }

    /**
     * Caches the three child views found once in newView, so bindView can update them without
     * searching the row again.
     */
    public static class PhraseViewHolder {
        public TextView primaryText;
        public TextView secondaryText;
        public ImageView icon;
    }
}
