package helpers;

import android.widget.ImageButton;

import com.bratedex.app.englishphrase.R;

/**
 * The review screen's display toggle.
 */
public class DisplayHelper {

    /**
     * Shows the "English hidden" image while the rows show the language column.
     */
    public static void updateDisplay(ImageButton button, String language) {
        button.setImageResource(R.drawable.ic_hide_text_36dp);
    }
}
