/*
 * Lists the audio recordings found in the app's record directory, newest first, each with its
 * name, modification time and a size in KB or MB shown through PhraseListAdapter. Tapping a row
 * opens the file in an outside audio player through an ACTION_VIEW intent. A long press starts a
 * multi-select action mode that deletes the checked files, and the toolbar delete button empties
 * the whole directory after a confirmation. The locale is applied in attachBaseContext, and the
 * theme and layouts follow the "theme_preference_updated" preference.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import adapters.PhraseListAdapter;

import models.PhraseItem;

import utils.StoragePaths;
import utils.LocaleHelper;
import utils.AppUtils;
import utils.RecordFileFilter;

public class YourRecordFilesActivity extends Activity implements View.OnClickListener {
    ImageButton backButton, deleteAllButton;


    ListView myList;
    Context context;
    String themeSetting;
    /**
     * Replaced in onCreate by AppUtils.getRecordDirectory. Playback and delete-all build paths
     * from this field, while the multi-select delete asks getRecordDirectory again.
     */
    String recordPath = StoragePaths.recordPath;
    File[] recordFiles;
    public PhraseListAdapter recordAdapter;
    private ArrayList recordItems;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        themeSetting = sharedPref.getString("theme_preference_updated", "1");
        // "2" selects the dark theme and layout
        if (themeSetting.equals("2")) {
            setTheme(R.style.AppTheme0);
            setContentView(R.layout.activity_your_record_files_dark);
        } else {
            setTheme(R.style.AppTheme);
            setContentView(R.layout.activity_your_record_files);
        }
        try {
            context = this;
            // Any exception from here to the end of onCreate is caught and ignored, so a failure
            // leaves the screen partly set up.
            recordPath = AppUtils.getRecordDirectory(YourRecordFilesActivity.this).toString();

            ImageButton editButton = findViewById(R.id.edit_button);
            ImageButton extraButton = findViewById(R.id.extra_button);
            deleteAllButton = findViewById(R.id.delete_button);
            this.backButton = findViewById(R.id.back_button);
            this.backButton.setOnClickListener(this);
            this.deleteAllButton.setOnClickListener(this);
            editButton.setVisibility(View.GONE);
            extraButton.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
            TextView toolbarTitle = findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getResources().getString(R.string.title_record_files));


            // The layout reuses the bookmark list id for this list.
            myList = findViewById(R.id.mylist_bookmark);

            File folder = new File(recordPath);

            // listFiles returns null when the folder is missing or unreadable. The list then starts
            // empty.
            recordFiles = folder.listFiles(new RecordFileFilter());
            if (recordFiles == null) {
                recordFiles = new File[0];
            }
            recordItems = new ArrayList();
            if (themeSetting.equals("2")) {
                // The adapter wraps recordItems, which the loop below fills; row positions in the
                // list match indexes in recordItems.
                recordAdapter = new PhraseListAdapter(this, R.layout.record_item_dark, recordItems);
            } else {
                recordAdapter = new PhraseListAdapter(this, R.layout.record_item, recordItems);
            }
            myList.setAdapter(recordAdapter);

            // Newest first, by fileComparator.
            Arrays.sort(recordFiles, fileComparator);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            for (int i = 0; i < recordFiles.length; i++) {
                Date lastModDate = new Date(recordFiles[i].lastModified());
                // Day/month/year with a 24-hour time, taken from the file's last-modified time.
                String dateModified = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastModDate);
                float fileSize = recordFiles[i].length();
                // Files under 1048576 bytes show in KB, larger ones in MB, with two decimals. For
                // example, 512000 bytes gives 500.00 KB, and 3145728 bytes gives 3.00 MB.
                String size = fileSize < 1048576.0d ? decimalFormat.format(fileSize / 1024.0f) + " KB" : decimalFormat.format(fileSize / 1048576.0f) + " MB";
                recordItems.add(new PhraseItem(recordFiles[i].getName(), dateModified, size));
            }
            View emptyView = findViewById(android.R.id.empty);
            myList.setEmptyView(emptyView);
            // A long press starts the action mode handled by the MultiChoiceModeListener below,
            // while a plain tap still goes to the item click listener.
            myList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            myList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        // Rebuilds the full path from the record directory and the row's file
                        // name.
                        File recordFile = new File(recordPath + "/" + ((PhraseItem) recordItems.get(position)).getFileName());
                        Uri uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(context,
                                    "com.bratedex.app.englishphrase.fileProvider", recordFile);
                        } else {
                            uri = Uri.fromFile(recordFile);
                        }
                        intent.setDataAndType(uri, "audio/*");
                        YourRecordFilesActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, "Cannot play this record file");
                    }

                }
            });

            myList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {


                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.item_delete:
                            // The adapter tracks its own checked states, keyed by row position.
                            SparseBooleanArray checked = recordAdapter.getCheckedStates();
                            // Walks positions from highest to lowest, so removing a row cannot
                            // shift the rows still waiting to be deleted.
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    PhraseItem selectedItem = recordAdapter.getItem(checked.keyAt(i));
                                    File recordFile = new File(AppUtils.getRecordDirectory(context).toString() + "/" + selectedItem.getFileName());
                                    if (recordFile.exists()) {
                                        // A row is removed from the list only when its file
                                        // existed and was deleted.
                                        if (recordFile.delete()) {
                                            recordAdapter.removeItem(selectedItem);
                                        }
                                    }
                                }
                            }
                            // Ending the mode calls onDestroyActionMode, which clears the
                            // adapter's selection.
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.menu_delete_record, menu);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false means the menu inflated in onCreateActionMode is left
                    // unchanged.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                    recordAdapter.clearSelection();

                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    final int checkedCount = myList.getCheckedItemCount();
                    // The title count comes from the ListView, while toggle keeps the adapter's
                    // checked states in step for the delete action.
                    mode.setTitle(checkedCount + " Selected");
                    recordAdapter.toggle(position);

                }

            });

        } catch (Exception e) {
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_button:
                finish();
                return;

            case R.id.delete_button:
                new AlertDialog.Builder(this)
                        .setTitle("Delete All Record files")
                        .setMessage("Are you sure you want to delete ALL record file?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Deletes every entry in the directory, not only those
                                    // matching RecordFileFilter. A subdirectory is removed only if
                                    // it is already empty, since File.delete fails on a non-empty
                                    // directory.
                                    File dir = new File(recordPath);
                                    if (dir.isDirectory()) {
                                        String[] children = dir.list();
                                        for (int i = 0; i < children.length; i++) {
                                            new File(dir, children[i]).delete();
                                        }
                                    }
                                    // The list is cleared whatever each delete returned, so a file
                                    // that failed to delete drops out of view until the screen is
                                    // opened again.
                                    recordAdapter.clear();
                                    recordAdapter.notifyDataSetChanged();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Stay Here

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Orders by last-modified time, newest first. Files with equal times compare as 0, and the
     * sort keeps them in their current order.
     */
    Comparator fileComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                return -1;
            }
            if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                return 1;
            }
            return 0;
        }
    };
}
