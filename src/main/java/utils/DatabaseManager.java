/*
 * Keeps one shared read-write connection to the phrase database and copies the bundled file from
 * the assets on first use. The write methods use that stored connection directly, so open or
 * getDatabase must have run before any of them.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The phrase database. The first use copies the packaged database from the assets to the app's
 * database folder; later uses open that copy, so flags persist.
 */
public class DatabaseManager {
    static final String DB_NAME = "englishphrase.db";
    private static DatabaseManager instance;
    private SQLiteDatabase database;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public synchronized SQLiteDatabase open(Context context) {
        File file = context.getDatabasePath(DB_NAME);
        // The database is reopened when there is no connection, when it was closed, or when the
        // database path differs from the open one.
        if (database == null || !database.isOpen() || !file.getPath().equals(database.getPath())) {
            if (!file.exists()) {
                copyFromAssets(context, file);
            }
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    public SQLiteDatabase getDatabase(Context context) {
        return open(context);
    }

    private static void copyFromAssets(Context context, File file) {
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(DB_NAME);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A copy failure becomes an unchecked exception that carries the IOException as its
            // cause.
            throw new IllegalStateException("Cannot copy " + DB_NAME, e);
        }
    }

    private void setColumn(String column, int id, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        // Booleans are stored as 1 or 0 in the englishphrase row whose _id matches, and an id with
        // no row changes nothing.
        database.update("englishphrase", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void setFlag(int id, boolean flagged) {
        setColumn("flag", id, flagged);
    }

    public void setRemember(int id, boolean remembered) {
        setColumn("isremember", id, remembered);
    }

    /** Stores the flag of range group in table (Review or practice). */
    public void updatePracticeFlag(String table, int flag, int group) {
        ContentValues values = new ContentValues();
        values.put("flag", flag);
        // The range's _id is its group number, the same value the tab lists pass as "group".
        database.update(table, values, "_id = ?", new String[]{String.valueOf(group)});
    }

    public void removeAllBookmarks() {
        ContentValues values = new ContentValues();
        values.put("flag", 0);
        // Only rows with flag 1 are reset to 0.
        database.update("englishphrase", values, "flag = ?", new String[]{"1"});
    }
}
