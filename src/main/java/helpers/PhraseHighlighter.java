/*
 * Keeps at most one popup at a time. Each highlight dismisses the previous popup before building a
 * new text popup sized to the row, and release also drops the reference.
 */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows a phrase in a popup by its list row (above it when the row is at the bottom) until an
 * outside touch or clear().
 */
public class PhraseHighlighter {

    private final Activity activity;
    private PopupWindow popup;

    public PhraseHighlighter(Activity activity) {
        this.activity = activity;
    }

    public void highlight(View row, String text, boolean isBottom) {
        clear();
        // A null row or a finishing activity leaves nothing shown, because the previous popup was
        // already cleared.
        if (row == null || activity.isFinishing()) return;
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(18);
        // The padding is eight density-independent pixels: at density 2.0 this is 16 pixels.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        int width = row.getWidth();
        // A row not yet laid out has width 0, so in that case the popup wraps its text instead.
        popup = new PopupWindow(textView, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0xEE0288D1));
        popup.setOutsideTouchable(true);
        int yOff = 0;
        if (isBottom) {
            textView.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // showAsDropDown places the popup under the row, so shifting it up by the row's height
            // plus its own measured height puts it just above. A 100-pixel row and a 60-pixel text
            // give an offset of -160.
            yOff = -(row.getHeight() + textView.getMeasuredHeight());
        }
        popup.showAsDropDown(row, 0, yOff);
    }

    public boolean isHighlighted() {
        return popup != null && popup.isShowing();
    }

    public void clear() {
        if (isHighlighted()) popup.dismiss();
    }

    public void release() {
        clear();
        popup = null;
    }
}
