/*
 * Binds phrase rows from a cursor to list items showing the English text, its translation from the
 * chosen column, a pin icon and an overflow menu. How much of each row is visible depends on the
 * display-language setting, read again on every bind, and on expandedPosition, the one row whose
 * hidden text is open. Taps on the pin, the expand or collapse buttons and most menu items change
 * the database or expandedPosition and then call reloadList, which only sends a local broadcast.
 * newView stores a GroupRowHolder in each row's tag, and bindView reads it back.
 */
package adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bratedex.app.englishphrase.Activity.ShowPhraseActivityViewpager;
import com.bratedex.app.englishphrase.R;
import listeners.ClearListener;
import rows.GroupRowHolder;
import utils.AppUtils;
import utils.DatabaseManager;
import utils.FontLoader;
import utils.PrefsHelper;

public class PhraseGroupAdapter extends CursorAdapter {

    Context context;

    private LayoutInflater inflater;
    int highlightIndex = -1;
    int pinnedIndex = -2;
    int foldIndex = -2;
    int unfoldIndex = -2;
    int groupId;
    String languageColumn;
    String groupName;
    /**
     * Position of the one open row. -2 means none, since cursor positions are never negative, so
     * at most one row is open at a time.
     */
    int expandedPosition = -2;
    ClipboardManager clipboardManager;
    ClipData clipData;
    /**
     * Display mode, refreshed from preferences at the start of each bindView.
     */
    int displayLang = 0;


    /**
     * languageColumn names the cursor column that holds the translation. A groupId of 0 changes how
     * the detail screen is opened, as shown in the menu handler.
     */
    public PhraseGroupAdapter(Cursor cursor, Context context, String languageColumn, int groupId,String groupName) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
        this.groupId = groupId;
        this.languageColumn = languageColumn;
        this.groupName = groupName;
        this.context = context;
        // Margins are converted from dp once here. smallMargin is the inset applied to the
        // translation in bindView.
        smallMargin = AppUtils.dpToPx(15f, context);
        mediumMargin = AppUtils.dpToPx(25f, this.context);
        largeMargin = AppUtils.dpToPx(45f, this.context);
    }

    /**
     * These initializers run before the constructor body even though they appear after it, so the
     * dp values set there are not overwritten with 0.
     */
    int smallMargin = 0;
    int mediumMargin = 0;
    int largeMargin = 0;


    /**
     * Listener that sets unfoldIndex back to the none value -2 and makes the list rebuild its
     * views.
     */
    ClearListener clearUnfoldListener = new ClearListener() {
        @Override
        public void onClear() {

            unfoldIndex = -2;
            notifyDataSetInvalidated();
        }
    };
    /**
     * Same as clearUnfoldListener, but for foldIndex.
     */
    ClearListener clearFoldListener = new ClearListener() {
        @Override
        public void onClear() {

            foldIndex = -2;
            notifyDataSetInvalidated();
        }
    };

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        GroupRowHolder groupRowHolder = (GroupRowHolder) view.getTag();

        // Views passed here come from this adapter's newView, which always sets a GroupRowHolder
        // tag.
        if (groupRowHolder != null) {
            groupRowHolder.fullText.setText(cursor.getString(cursor.getColumnIndex("en")));

            groupRowHolder.translateText.setText(cursor.getString(cursor.getColumnIndex(languageColumn)));


        }

        // Values are copied into final locals because the click listeners below run later, when
        // the shared cursor may point at another row.
        final String en = cursor.getString(cursor.getColumnIndex("en"));
        final String translate = cursor.getString(cursor.getColumnIndex(languageColumn));
        final int flag = cursor.getInt(cursor.getColumnIndex("flag"));
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int remember = cursor.getInt(cursor.getColumnIndex("isremember"));
        // The cursor position identifies the row for expandedPosition and is sent to the detail
        // screen as LISTPOSITION.
        final int position = cursor.getPosition();

        LinearLayout.LayoutParams layoutParams = null;


        // 0: English with a toggleable translation, 1: translation with toggleable English, 2: both shown
        displayLang = PrefsHelper.getInt(this.context, "pref_display_lang", 2);

        if (displayLang != 0) {
            // Mode 1 always shows the translation and shows the English only on the open row,
            // toggled by expandButton.
            if (displayLang == 1) {
                groupRowHolder.expandButton.setVisibility(View.VISIBLE);
                groupRowHolder.translateText.setVisibility(View.VISIBLE);
                groupRowHolder.collapseButton.setVisibility(View.GONE);
                if (position == this.expandedPosition) {
                    groupRowHolder.fullText.setVisibility(View.VISIBLE);
                    groupRowHolder.expandButton.setImageResource(R.drawable.arrowup_rectangle);
                } else {
                    groupRowHolder.expandButton.setImageResource(R.drawable.arrow_down_rectangle);
                    groupRowHolder.fullText.setVisibility(View.GONE);
                }

            } else if (displayLang != 2) {
                groupRowHolder.translateText.setVisibility(View.VISIBLE);
            } else {
                // Mode 2 shows both texts with no toggle buttons and gives the translation a left
                // inset of smallMargin.
                groupRowHolder.collapseButton.setVisibility(View.GONE);
                groupRowHolder.expandButton.setVisibility(View.GONE);
                groupRowHolder.translateText.setVisibility(View.VISIBLE);
                groupRowHolder.fullText.setVisibility(View.VISIBLE);
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(smallMargin, 0, 15, 0);
                groupRowHolder.translateText.setLayoutParams(layoutParams);
            }
        } else {
            // Mode 0 always shows the English and shows the translation only on the open row,
            // toggled by collapseButton.
            groupRowHolder.fullText.setVisibility(View.VISIBLE);
            groupRowHolder.collapseButton.setVisibility(View.VISIBLE);
            groupRowHolder.expandButton.setVisibility(View.GONE);
            if (position != this.expandedPosition) {
                groupRowHolder.collapseButton.setImageResource(R.drawable.arrow_down_rectangle);
                groupRowHolder.translateText.setVisibility(View.GONE);

            } else {
                groupRowHolder.translateText.setVisibility(View.VISIBLE);
                groupRowHolder.collapseButton.setImageResource(R.drawable.arrowup_rectangle);
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(0, 0, smallMargin, 0);
                groupRowHolder.translateText.setLayoutParams(layoutParams);
            }
        }
        // Texts and fonts are set after the mode is chosen, so every path ends with the current
        // row's strings.
        groupRowHolder.fullText.setText(en);
        groupRowHolder.translateText.setText(translate);
        groupRowHolder.fullText.setTypeface(FontLoader.getTypeface(context, "fonts/RobotoCondensed-Regular.ttf"));
        groupRowHolder.translateText.setTypeface(FontLoader.getTypeface(context, "fonts/RobotoCondensed-Regular.ttf"));

        // A flag of 1 marks a pinned phrase, and the icon shows its current state.
        if (flag == 1) {
            groupRowHolder.pinIcon.setImageResource(R.drawable.item_top_locked);
        } else {
            groupRowHolder.pinIcon.setImageResource(R.drawable.item_top_unlock);
        }

        groupRowHolder.pinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the opposite of the bound flag, then asks for a reload so the icon and
                // menu title show the new value.
                if (flag == 1) {
                    DatabaseManager.getInstance().setFlag(id, false);
                } else {
                    DatabaseManager.getInstance().setFlag(id, true);
                }
                reloadList();
            }

        });
        groupRowHolder.collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the open row closes it, and tapping another row opens that row and
                // closes the previous one. For example, with row 4 open, a tap on row 7 sets
                // expandedPosition to 7.
                if (expandedPosition == position)
                    expandedPosition = -2;
                else {
                    expandedPosition = position;
                }
                reloadList();
            }
        });
        groupRowHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as collapseButton, used in mode 1.
                if (expandedPosition == position)
                    expandedPosition = -2;
                else {
                    expandedPosition = position;
                }
                reloadList();
            }
        });


        groupRowHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(PhraseGroupAdapter.this.context, v);

                popupMenu.inflate(R.menu.my_menu);

                // Menu items are reached by index, so my_menu must keep the remember item first
                // and the lock item third.
                if (remember == 1) {

                    popupMenu.getMenu().getItem(0).setChecked(true);
                } else {

                    popupMenu.getMenu().getItem(0).setChecked(false);
                }
                if (flag == 1) {
                    popupMenu.getMenu().getItem(2).setTitle(context.getString(R.string.menu_unlock));
                } else {
                    popupMenu.getMenu().getItem(2).setTitle(PhraseGroupAdapter.this.context.getString(R.string.menu_lock));
                }

                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {


                        switch (item.getItemId()) {
                            case R.id.menu_remember:
                                // Toggles isremember the same way the pin toggles flag, then
                                // reloads.
                                if (remember == 1) {
                                    DatabaseManager.getInstance().setRemember(id, false);
                                } else
                                    DatabaseManager.getInstance().setRemember(id, true);
                                reloadList();
                                break;


                            case R.id.menu_show_detail:
                                Intent intent = new Intent(PhraseGroupAdapter.this.context, ShowPhraseActivityViewpager.class);
                                Bundle args1 = new Bundle();
                                args1.putInt("VERB_ID", id);
                                args1.putInt("LISTPOSITION", position);
                                args1.putString("group_name", groupName);
                                // For groupId 0 the detail screen gets REQUEST_FROM 1 and no
                                // GROUP_ID. Any other group sends REQUEST_FROM 3 together with its
                                // GROUP_ID.
                                if (groupId == 0) {
                                    args1.putInt("REQUEST_FROM", 1);
                                } else {
                                    args1.putInt("REQUEST_FROM", 3);
                                    args1.putInt("GROUP_ID", groupId);
                                }
                                // After the extras are attached, the context is cast to Activity
                                // to start the detail screen with request code 100, so this
                                // adapter must be built with an Activity context.
                                intent.putExtras(args1);
                                ((Activity) PhraseGroupAdapter.this.context).startActivityForResult(intent, 100);
                                break;

                            case R.id.menu_copy:
                                // Only the English text is copied, under the clip label "text".
                                clipboardManager = (ClipboardManager) PhraseGroupAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipData=ClipData.newPlainText("text",en);

                                clipboardManager.setPrimaryClip(clipData);
                                Toast.makeText(PhraseGroupAdapter.this.context, "Text Copied", Toast.LENGTH_SHORT).show();
                                break;
                            // Same toggle as the pin icon.
                            case R.id.menu_lock:
                                if (flag == 1) {
                                    DatabaseManager.getInstance().setFlag(id, false);
                                } else {
                                    DatabaseManager.getInstance().setFlag(id, true);
                                }
                                reloadList();
                                break;


                        }
                        // Returning true marks every item click as handled, including ids not
                        // matched above.
                        return true;
                    }
                });


            }
        });


    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String themeType = preferences.getString("theme_preference_updated", "1");
        View view;

        // Only theme "1" uses my_favor_item, and any other value falls to the purple layout. The
        // theme is read on each newView call, so a change reaches only newly inflated rows.
        if (themeType.equals("1")) {
            view = inflater.inflate(R.layout.my_favor_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.my_favor_item_purple, parent, false);
        }

        // The holder caches the row's views once, so bindView does no lookups on recycled rows.
        GroupRowHolder holder = new GroupRowHolder();
        holder.fullText = view.findViewById(R.id.groupFullText);
        holder.translateText = view.findViewById(R.id.groupTranslateText);
        holder.pinIcon = view.findViewById(R.id.pin);
        holder.itemLayout = view.findViewById(R.id.phrase_group_item);
        holder.menuButton = view.findViewById(R.id.MenuOverflow_clear);
        holder.collapseButton = view.findViewById(R.id.btnCollapse);
        holder.expandButton = view.findViewById(R.id.btnExpand);

        view.setTag(holder);
        return view;

    }

    /**
     * The bookmark screen hears RELOAD_LIST_GROUP_BOOKMARK and rebinds the list; this method does
     * not touch the cursor.
     */
    public void reloadList() {
        Intent broadcastIntent = new Intent("RELOAD_LIST_GROUP_BOOKMARK");
        broadcastIntent.putExtra("xxx", "XXX");
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


}
