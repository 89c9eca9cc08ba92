/*
 * Lists PhraseItem objects in a ListView and tracks which rows are checked. The checked set is a
 * SparseBooleanArray keyed by list position that holds only true entries. setChecked, toggle and
 * clearSelection change it and then refresh the list. getView reuses a PhraseRowHolder kept in
 * each row's tag, so fonts are set once per inflated row rather than on every bind.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bratedex.app.englishphrase.R;

import java.util.ArrayList;

import models.PhraseItem;
import rows.PhraseRow;
import utils.FontLoader;

public class PhraseListAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList items;
    /**
     * Keys are positions, not item ids, so removing an item does not shift the stored keys.
     */
    private SparseBooleanArray checkedStates;
    int layoutResource;


    public PhraseListAdapter(Context context, int layoutResource, ArrayList items) {
        super(context, layoutResource, items);
        this.items = items;
        this.context = context;
        this.layoutResource = layoutResource;
        checkedStates = new SparseBooleanArray();

    }

    @Override
    public PhraseItem getItem(int position) {
        return (PhraseItem) items.get(position);
    }

    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    public void removeItem(PhraseItem phraseItem) {
        this.items.remove(phraseItem);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // A new array is made instead of clearing the old one, so an array obtained earlier from
        // getCheckedStates keeps its old entries.
        checkedStates = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) {
            checkedStates.put(position, isChecked);
        } else {
            // Unchecked positions are deleted, so the array's size equals the number of checked
            // rows.
            checkedStates.delete(position);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void toggle(int position) {
        // get returns false for a missing key, so an unchecked position becomes checked.
        setChecked(position, !checkedStates.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes once an item before it is removed.
        return position;
    }

    @Override
    public void remove(Object item) {
        removeItem((PhraseItem) item);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhraseRow.PhraseRowHolder phraseRowHolder = null;

        try {

            if (convertView == null) {
                // The context must be an Activity, because its inflater is taken through a cast.
                LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
                convertView = layoutInflater.inflate(layoutResource, parent, false);
                phraseRowHolder = new PhraseRow.PhraseRowHolder();
                phraseRowHolder.fullText = convertView.findViewById(R.id.fullText);
                phraseRowHolder.categoryText = convertView.findViewById(R.id.category);
                phraseRowHolder.translateText = convertView.findViewById(R.id.translateText);

                phraseRowHolder.fullText.setTypeface(FontLoader.getTypeface(context, "fonts/Roboto-Regular.ttf"));

                phraseRowHolder.categoryText.setTypeface(FontLoader.getTypeface(context, "fonts/Roboto-Regular.ttf"));
                phraseRowHolder.translateText.setTypeface(FontLoader.getTypeface(context, "fonts/Roboto-Regular.ttf"));

                convertView.setTag(phraseRowHolder);
            } else {
                phraseRowHolder = (PhraseRow.PhraseRowHolder) convertView.getTag();

            }

            // A file name with no dot makes lastIndexOf return -1 and substring throw. The catch
            // below prints the error, and the row keeps whatever text the recycled view already
            // had.
            PhraseItem item = (PhraseItem) items.get(position);

            if (item != null) {

                // show the file name without its extension
                phraseRowHolder.fullText.setText(item.getFileName().substring(0, item.getFileName().lastIndexOf('.')));
                phraseRowHolder.categoryText.setText(item.getCategory());
                phraseRowHolder.translateText.setText(item.getTranslateText());


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
