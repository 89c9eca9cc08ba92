/*
 * Picks a random phrase from the englishphrase table, posts it as a notification with id 0, then
 * returns a separately built copy. The notification_preference_updated setting chooses between any
 * phrase with text in the chosen language ("1") and only phrases with flag = 1 ("2"). A tap opens
 * ShowPhraseActivityViewpager for that phrase on top of MainActivity. Every exception inside is
 * caught and printed, and the method then returns null unless the builder had already been
 * created.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.Activity.MainActivity;
import com.bratedex.app.englishphrase.Activity.ShowPhraseActivityViewpager;
import com.bratedex.app.englishphrase.R;

import java.util.Random;

import utils.DatabaseManager;
import utils.PrefsHelper;

/**
 * Handles building and posting the "Word of the Day" notification.
 */
public abstract class WordOfDayNotifier {

    /**
     * Shared by channel creation and by the builder, so both refer to the same channel on Android
     * O and later.
     */
    static String channelId = "word_of_the_day_notification";

    public static Notification buildNotification(Context context) {
        // With this preference off, nothing is queried or posted and the method returns null.
        boolean isAlarmEnabled = PrefsHelper.getBoolean(context, "pref_enable_alrarm", true);
        NotificationCompat.Builder mBuilder = null;
        if (isAlarmEnabled) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The language code serves both as a column name in the queries and as the column
                // read for the translated text, so it must match a column of englishphrase.
                String wordLanguage = prefs.getString("language_preference", "en");
                Cursor cursor = null;
                DatabaseManager manager = DatabaseManager.getInstance();
                SQLiteDatabase db = manager.getDatabase(context);

                String notificationListStr = prefs.getString("notification_preference_updated", "1");
                int randomNumber;
                // A setting other than "1" or "2" leaves cursor null, so the first getString below
                // throws; the exception is caught and null is returned because mBuilder was never
                // set.
                if (notificationListStr.equals("1")) { // show all phrases
                    // This query only counts rows. The position lands in 0..itemCount-1, each
                    // equally likely.
                    cursor = db.rawQuery("SELECT _id" + " FROM englishphrase"
                            + " where " + wordLanguage + " " + " IS NOT NULL ", null);
                    cursor.moveToFirst();
                    int itemCount = cursor.getCount();
                    cursor.close();
                    if (itemCount <= 0)
                        return null;
                    Random random = new Random();
                    randomNumber = random.nextInt(itemCount);
                    cursor = db.rawQuery("SELECT _id, en, " + wordLanguage
                            + " FROM  englishphrase"
                            + " where " + wordLanguage + " " + " IS NOT NULL ", null);
                    // The second query uses the same filter as the count, so with an unchanged
                    // table randomNumber is a valid position; for example, 120 rows give a
                    // position from 0 to 119.
                    if (cursor.getCount() > 0)
                        cursor.moveToPosition(randomNumber);
                    else
                        return null;
                }
                else if (notificationListStr.equals("2")) { // show only flagged phrases
                    cursor = db.rawQuery("SELECT _id, en, " + wordLanguage
                            + " FROM  englishphrase"
                            + " where " + "flag" + " " + " = " + " " + 1 + " ", null);
                    int rowCount = cursor.getCount();
                    if (rowCount <= 0) {
                        cursor.close();
                        return null;
                    } else if (rowCount == 1) {
                        cursor.moveToFirst();
                    } else {
                        Random randomObj = new Random();
                        // Picks a position in 0..rowCount-1 and walks forward that far; with 3
                        // rows and randomNumber2 = 2 the cursor ends on the third row.
                        int randomNumber2 = randomObj.nextInt(rowCount);

                        cursor.moveToFirst();
                        while (randomNumber2 > 0 && !cursor.isAfterLast()) {
                            cursor.moveToNext();
                            randomNumber2--;
                        }
                    }
                }
                // Reads the row where the chosen branch left the cursor; the lookup of the
                // translated column lower-cases the language code.
                String enPhrase = cursor.getString(cursor.getColumnIndex("en"));
                String foreignPhrase = cursor.getString(cursor.getColumnIndex(wordLanguage.toLowerCase()));
                int phraseID = cursor.getInt(cursor.getColumnIndex("_id"));

                cursor.close();

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists leaves the existing channel in place,
                // so calling this on every notification creates it only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = context.getString(R.string.channel_name_words_of_the_day);
                    NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(channel);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(enPhrase)
                            .setContentText(foreignPhrase);
                } else {
                    mBuilder = new NotificationCompat.Builder(context)
                            .setContentTitle(enPhrase)
                            .setContentText(foreignPhrase);
                }

                mBuilder.setSmallIcon(R.drawable.ic_word);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_notification_large);
                mBuilder.setLargeIcon(bitmap);
                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(false);

                Intent resultIntent = new Intent(context, ShowPhraseActivityViewpager.class);
                Bundle bundle = new Bundle();
                bundle.putInt("VERB_ID", phraseID);
                bundle.putInt("REQUEST_FROM", 2);
                bundle.putString("GROUP_LETTER", enPhrase);
                resultIntent.putExtras(bundle);

                // Placing MainActivity below the phrase screen makes Back from a tapped
                // notification return to the main screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
                stackBuilder.addNextIntent(resultIntent);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                // request code 0, so a tap opens the phrase of the latest notification;
                // FLAG_IMMUTABLE marks the intent as unchangeable by the receiver.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(resultPendingIntent);

                // The id is fixed at 0, so each new post replaces the previous word notification
                // instead of adding another.
                mNotificationManager.notify(0, mBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The returned Notification is a second build of the same builder, not the object that was
        // posted. If an exception came after mBuilder was set, a notification is still returned
        // even though none may have been posted.
        return mBuilder != null ? mBuilder.build() : null;

    }
}
