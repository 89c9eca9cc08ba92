/*
 * Wraps a holder for the full, category and translation text views.
 */
package rows;

import android.widget.TextView;

public class PhraseRow {

    public static class PhraseRowHolder {
        public TextView fullText;
        public TextView categoryText;
        public TextView translateText;
    }
}
