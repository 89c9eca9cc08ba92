/*
 * Robolectric tests for the word-of-the-day notification. Starting the home screen schedules an
 * alarm; the tests take that alarm's pending intent, send it, run the main looper and read back
 * what the notification manager now holds. Checks compare the notification's title and text with
 * the phrase table columns for English and the chosen language, inspect the activity stack its tap
 * opens, and cover the bookmarked-only list and the alarm switch.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.bratedex.app.englishphrase.Activity.MainActivity;
import com.bratedex.app.englishphrase.Activity.ShowPhraseActivityViewpager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import utils.DatabaseManager;
import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayNotifierTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Starts the home screen, which sets the alarm, and returns what the alarm will send. */
    PendingIntent alarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
    }

    List<Notification> fire(PendingIntent alarm) throws Exception {
        // Clearing first means the returned list holds only what this send produced, so an empty
        // list means nothing was shown.
        notifications.cancelAll();
        alarm.send();
        // Runs the broadcast the pending intent delivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getAllNotifications();
    }

    static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    /**
     * Returns the first row's column value for a WHERE clause, with args bound to its ?
     * placeholders.
     */
    String column(String column, String where, String... args) {
        return DatabaseUtils.stringForQuery(DatabaseManager.getInstance().getDatabase(app), "SELECT " + column + " FROM englishphrase WHERE " + where, args);
    }

    @Test
    public void alarmShowsRandomPhraseAndTapOpensItsFlashcard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_preference", "fr").commit();
        List<Notification> shown = fire(alarm());
        assertEquals(1, shown.size());
        String english = text(shown.get(0), Notification.EXTRA_TITLE);
        // The title is the English phrase and the text must be the French column of the row with
        // that English.
        assertEquals(column("fr", "en = ?", english), text(shown.get(0), Notification.EXTRA_TEXT));

        // The tap opens a stack: the home screen first, then the flashcard screen with source 2
        // and the English phrase as GROUP_LETTER.
        Intent[] stack = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent opened = stack[1];
        assertEquals(ShowPhraseActivityViewpager.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("REQUEST_FROM", 0));
        assertEquals(english, opened.getStringExtra("GROUP_LETTER"));
    }

    @Test
    public void bookmarkedListOnlyAndNoneWhenEmptyOrAlarmOff() throws Exception {
        // Setting notification_preference_updated to "2" makes the alarm draw only from bookmarked
        // phrases, so with phrase 7 the only bookmark, the notification must show phrase 7.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_preference", "vi")
                .putString("notification_preference_updated", "2").commit();
        PendingIntent alarm = alarm();
        DatabaseManager.getInstance().setFlag(7, true);
        List<Notification> shown = fire(alarm);
        assertEquals(column("en", "_id = 7"), text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals(column("vi", "_id = 7"), text(shown.get(0), Notification.EXTRA_TEXT));

        DatabaseManager.getInstance().setFlag(7, false);
        // With no bookmarks left, the alarm shows nothing.
        assertTrue(fire(alarm).isEmpty());

        DatabaseManager.getInstance().setFlag(7, true);
        // Even with a bookmark back, turning this alarm preference off leaves the alarm showing
        // nothing.
        PrefsHelper.putBoolean(app, "pref_enable_alrarm", false);
        assertTrue(fire(alarm).isEmpty());
    }
}
