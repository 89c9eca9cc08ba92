/*
 * Holds the full-text and translation views of one search row.
 */
package rows;

import android.widget.TextView;

public class PhraseSearchHolder {
    public TextView fullText;
    public TextView translateText;
}
