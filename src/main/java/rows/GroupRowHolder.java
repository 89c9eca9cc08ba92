/*
 * Holds the views of one group row: the two texts, the pin icon, the row layout and the menu,
 * collapse and expand buttons.
 */
package rows;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroupRowHolder {
    public TextView fullText;
    public TextView translateText;
    public ImageView pinIcon;
    public RelativeLayout itemLayout;
    public ImageView menuButton;
    public ImageView collapseButton;
    public ImageView expandButton;
}
