/*
 * Runs full-text searches over the EnglishPhrases_Search table and shows each match with the
 * searched words highlighted. The filter provider runs the query for each typed constraint and
 * also writes languageCode and lastQuery, which bindView later reads to pick the translation
 * column and the words to highlight. Rows are therefore bound against the most recent search.
 * Matches are found in the English column and in the chosen language's column, or its accent-free
 * column for Vietnamese. newView stores a PhraseSearchHolder as each row's tag for bindView to
 * reuse.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rows.PhraseSearchHolder;
import utils.AppUtils;
import utils.DatabaseManager;
import android.widget.CursorAdapter;

public class PhraseSearchAdapter extends CursorAdapter {

    Context context;
    Cursor cursor;
    private String defaultQuery = "";
    /**
     * Starts as "en" and is updated from the language_preference setting on each query. It names
     * the translation column read in bindView.
     */
    String languageCode = "en";
    /**
     * The trimmed text of the latest query, whose words are highlighted in bindView.
     */
    String lastQuery = "";
    FilterQueryProvider filterProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            // A null constraint yields a null cursor, which CursorAdapter shows as an empty list.
            if (constraint == null) {
                return null;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            languageCode = preferences.getString("language_preference", "en");
            Cursor cursor = null;
            try {
                String query = constraint.toString().trim();
                SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(context);


                if ((languageCode.equals("vi"))) {
                    lastQuery = query;

                    // Vietnamese is also matched against its accent-free column
                    String unaccentedQuery = AppUtils.removeAccents(constraint.toString());
                    // Each argument is an FTS column filter with a prefix match, so "go" becomes
                    // en:go* and matches English words starting with go. The second term matches
                    // the accent-free query against vi_unaccent.
                    String[] selectArg = new String[]{"en" + ":" + query + "*", languageCode + "_unaccent" + ":" + unaccentedQuery + "*"};
                    // UNION merges the two match sets and drops rows found by both, and the result
                    // is ordered by the English text.
                    cursor = db.rawQuery("SELECT _id, " +
                            languageCode + ", en  " +
                            "FROM EnglishPhrases_Search where en MATCH ? COLLATE NOCASE  " +
                            "UNION " +
                            "SELECT _id, " +
                            languageCode + ", en  " +
                            "FROM EnglishPhrases_Search where vi_unaccent MATCH ? COLLATE NOCASE " +
                            "ORDER by en ASC ", selectArg);

                } else {
                    lastQuery = query;
                    // Same two-part search, but the translation column itself is matched with the
                    // unchanged query.
                    String[] selectArg = new String[]{"en" + ":" + query + "*", languageCode + ":" + query + "*"};

                    cursor = db.rawQuery("SELECT _id, " +
                            languageCode + ", en  " +
                            "FROM EnglishPhrases_Search where en MATCH ? COLLATE NOCASE  " +
                            "UNION " +
                            "SELECT _id, " +
                            languageCode + ", en  " +
                            "FROM EnglishPhrases_Search where " + languageCode + " MATCH ? COLLATE NOCASE " +
                            "ORDER by en ASC ", selectArg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the query throws, the error is printed and the cursor returned is null.
            return cursor;
        }

    };

    public PhraseSearchAdapter(Context context, Cursor c, String currentLanguage) {
        // With autoRequery false the adapter does not requery on its own, and new results arrive
        // through filterProvider.
        super(context, c, false);
        this.cursor = c;
        this.context = context;
        this.setFilterQueryProvider(filterProvider);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.my_item, parent, false);

        PhraseSearchHolder holder = new PhraseSearchHolder();
        holder.fullText = view.findViewById(R.id.searchFullText);
        holder.translateText = view.findViewById(R.id.searchTranslateText);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PhraseSearchHolder holder = null;

        try {
            holder = (PhraseSearchHolder) view.getTag();

            // Reads the column named by languageCode, which must exist in the bound cursor, or
            // getColumnIndexOrThrow throws.
            String translate = cursor.getString(cursor.getColumnIndexOrThrow(languageCode));
            String en = cursor.getString(cursor.getColumnIndexOrThrow("en"));

            // highlight every word of the last query
            Spannable spanRange = null;
            if (lastQuery != null && !lastQuery.isEmpty()) {

                spanRange = new SpannableString(en);
                // For example, lastQuery "how are" splits into "how" and "are", and every
                // case-insensitive occurrence of each in the English text gets a blue background.
                String[] splitText = lastQuery.split(" ");

                spanRange.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                for (int i = 0; i < splitText.length; i++) {
                    // Each word is matched as literal text, so punctuation matches itself.
                    Matcher highlightMatcher = Pattern.compile(Pattern.quote(splitText[i]), Pattern.CASE_INSENSITIVE).matcher(en);

                    while (highlightMatcher.find()) {

                        spanRange.setSpan(new BackgroundColorSpan(Color.parseColor("#0288D1")), highlightMatcher.start(), highlightMatcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }


            if (spanRange != null) {
                holder.fullText.setText(spanRange);
            } else {
                holder.fullText.setText(en);
            }


            // For languages other than Vietnamese, the translation is highlighted the same way.
            // Unlike the English branch, this runs even when lastQuery is empty.
            if (!languageCode.toLowerCase().equals("vi")) {
                String[] splitText = lastQuery.split(" ");
                spanRange = new SpannableString(translate);
                spanRange.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                for (int i = 0; i < splitText.length; i++) {
                    Matcher highlightMatcher = Pattern.compile(Pattern.quote(splitText[i]), Pattern.CASE_INSENSITIVE).matcher(translate);

                    while (highlightMatcher.find()) {

                        spanRange.setSpan(new BackgroundColorSpan(Color.parseColor("#0288D1")), highlightMatcher.start(), highlightMatcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
                holder.translateText.setText(spanRange);

            } else {
                // match on accent-free text, highlight the original text
                String query = AppUtils.removeAccents(lastQuery);
                String text = AppUtils.removeAccents(translate);

                spanRange = null;
                if (query != null && !query.isEmpty()) {

                    spanRange = new SpannableString(translate);
                    String[] splitText = query.split(" ");

                    spanRange.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (int i = 0; i < splitText.length; i++) {
                        Matcher highlightMatcher = Pattern.compile(Pattern.quote(splitText[i]), Pattern.CASE_INSENSITIVE).matcher(text);

                        while (highlightMatcher.find()) {

                            spanRange.setSpan(new BackgroundColorSpan(Color.parseColor("#0288D1")), highlightMatcher.start(), highlightMatcher.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        }
                    }
                }

                // With an empty query no span is built, and the plain translation is shown.
                if (spanRange != null) {
                    holder.translateText.setText(spanRange);
                } else {
                    holder.translateText.setText(translate);
                }
            }
        } catch (Exception e) {
        }


    }


}
