/*
 * Robolectric tests for the settings screen. They seed stored values, open the screen from the
 * home screen, and drive its preferences by clicking them and picking dialog entries. Each test
 * then checks the shown summaries, the stored values, the alarms scheduled in both activity
 * contexts, restart intents, and the effect on other screens. open() sets the shared activity and
 * fragment fields, so it must run before pref, summary, choose or alarms.
 */
package com.bratedex.app.englishphrase.Activity;

import static com.bratedex.app.englishphrase.Activity.YourBookmarkActivityTest.idle;
import static com.bratedex.app.englishphrase.Activity.YourBookmarkActivityTest.openFromHome;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.preference.*;

import com.bratedex.app.englishphrase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.*;

import callback.RecordCallback;
import util.Recorder;
import utils.DatabaseManager;
import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences of the test application. Tests write to it before open() so the
     * fragment reads the seeded values when it builds its summaries.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SettingActivity activity;
    SettingActivity.SettingsFragment fragment;

    void open() {
        // Opens the settings screen through the helper shared with YourBookmarkActivityTest,
        // passing the settings navigation item, and keeps the built activity.
        activity = openFromHome(SettingActivity.class, R.id.nav_settings).get();
        // The preference fragment is found by its tag. If the tag differs, fragment is null and
        // every later pref() call throws a NullPointerException.
        fragment = (SettingActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("my_preference_fragment");
    }

    Preference pref(String key) {
        return fragment.findPreference(key);
    }

    String summary(String key) {
        // String.valueOf turns a null summary into the text "null", so a missing summary fails the
        // assertion instead of throwing.
        return String.valueOf(pref(key).getSummary());
    }

    /** Taps a list setting and picks the entry with this label in its dialog. */
    void choose(String key, String label) {
        pref(key).performClick();
        // The click only posts the list dialog, so the looper must run before the latest dialog
        // can be read.
        idle(50);
        ListView entries = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every row whose label matches is clicked. If no label matches, nothing is chosen and the
        // test fails later on the stored or shown value.
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(entries.getItemAtPosition(i).toString())) entries.performItemClick(null, i, i);
        }
        idle(50);
    }

    /** The alarms set through the home screen's and this screen's contexts (Robolectric keeps them apart). */
    List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> all = new ArrayList<>();
        // The alarm counts asserted below are totals across both contexts, so an alarm moving from
        // one context to the other does not change them.
        for (Activity a : new Activity[]{YourBookmarkActivityTest.main, activity}) {
            all.addAll(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms());
        }
        return all;
    }

    static int background(Activity a) {
        // Reads the colour of the first child under the content frame. This throws
        // ClassCastException if that background is not a plain colour.
        return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void summariesShowStoredValues() {
        // commit() writes synchronously, so the values are stored before open() reads them.
        prefs.edit().putString("language_preference", "fr").putString("theme_preference_updated", "2")
                .putString("notification_preference_updated", "2").putString("notification_preference_updated_frequency", "99").commit();
        // The alarm time is stored as unpadded hour:minute. For example, "7:5" must show as "07:05
        // AM".
        PrefsHelper.putString(app, "pref_alarm_time", "7:5");
        PrefsHelper.putBoolean(app, "pref_enable_alrarm", false);
        PrefsHelper.putInt(app, "pref_maxrecord_time", 5);
        PrefsHelper.putBoolean(app, "PREF_CONSENT_IS_EU", true);
        open();
        StringBuilder shown = new StringBuilder();
        for (String key : new String[]{"language_preference", "theme_preference_updated", "notification_preference_updated",
                "notification_preference_updated_frequency", "TimeAlarmSetting", "record_time", "consent_setting"}) {
            shown.append(summary(key)).append('|');
        }
        // The expected parts follow the key order of the loop above, each ended by '|'.
        assertEquals("French|Dark|Bookmarked phrases|Every day|07:05 AM|5 seconds|Non-Personalized Ads|", shown.toString());
        assertFalse(((SwitchPreference) pref("isEnableAlarm")).isChecked());
    }

    @Test
    public void languageAndThemeRestartAppAndEveryScreenFollows() {
        open();
        // restartApp ends with System.exit(0): refuse it, as its catch expects
        System.setSecurityManager(new SecurityManager() {
            // All other permissions are allowed, which lets the finally block remove this manager
            // again with setSecurityManager(null).
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            choose("language_preference", "Vietnamese");
            // getNextStartedActivity removes the intent it returns, so the second call below sees
            // the restart caused by the theme choice.
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            choose("theme_preference_updated", "Dark");
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("vi", prefs.getString("language_preference", null));
        assertEquals("2", prefs.getString("theme_preference_updated", null));

        // The database is opened before row 1 is flagged as bookmarked, so the bookmarks screen
        // has a row to show.
        DatabaseManager.getInstance().open(app);
        DatabaseManager.getInstance().setFlag(1, true);
        YourBookmarkActivity bookmarks = openFromHome(YourBookmarkActivity.class, R.id.nav_bookmarks).get();
        View row = ((ListView) bookmarks.findViewById(R.id.mylist_bookmark)).getChildAt(0);
        // Later screens follow the stored language "vi" and theme "2". The row shows the
        // translation, and the row and window backgrounds are compared with fixed colours, with
        // the records screen checked the same way.
        assertEquals("Chào buổi sáng", ((TextView) row.findViewById(R.id.groupTranslateText)).getText().toString());
        assertEquals(0xFF4A148C, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0xFF212121, background(bookmarks));
        assertEquals(0xFF212121, background(openFromHome(YourRecordFilesActivity.class, R.id.nav_records).get()));
    }

    @Test
    public void alarmSwitchTimeAndFrequencyReschedule() {
        open();
        SwitchPreference alarm = (SwitchPreference) pref("isEnableAlarm");
        // Opening the screen leaves exactly one alarm across both contexts. Switching the alarm
        // off removes it and stores false.
        assertEquals(1, alarms().size());
        alarm.performClick();
        assertEquals(0, alarms().size());
        assertFalse(PrefsHelper.getBoolean(app, "pref_enable_alrarm", true));
        choose("notification_preference_updated_frequency", "Every 6 hours");
        // Changing the frequency while the alarm is off schedules nothing.
        assertEquals(0, alarms().size());

        alarm.performClick();
        // Turning the alarm back on uses the stored frequency: 6 × 3,600,000 ms = 21,600,000 ms.
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarms().get(0).interval);
        pref("TimeAlarmSetting").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        // The positive button stores the picked time and reschedules the alarm. Only the hour and
        // minute of the trigger time are compared, in the default time zone.
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("7:5", PrefsHelper.getString(app, "pref_alarm_time", null));
        assertEquals("07:05 AM", summary("TimeAlarmSetting"));
        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        choose("notification_preference_updated_frequency", "Every 12 hours");
        assertEquals("Every 12 hours", summary("notification_preference_updated_frequency"));
        // The new frequency is applied to the existing alarm: 12 × 3,600,000 ms = 43,200,000 ms.
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarms().get(0).interval);
    }

    @Test
    public void recordTimeDialogStoresSecondsTheRecorderUses() throws Exception {
        open();
        pref("record_time").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView label = dialog.findViewById(R.id.record_time_text);
        // The label reads "7 seconds" when nothing is stored. Seek progress 2 shows "3 seconds",
        // and the OK button stores that value and closes the dialog.
        assertEquals("7 seconds", label.getText().toString());
        ((SeekBar) dialog.findViewById(R.id.record_time_seekbar)).setProgress(2);
        assertEquals("3 seconds", label.getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("3 seconds", summary("record_time"));

        File wav = new File(app.getCacheDir(), "test.wav");
        // A one-element array lets the anonymous callback set a flag the test method can read.
        final boolean[] stopped = {false};
        // The recorder runs with the stored 3-second limit, and onStop marks the end of recording.
        Recorder.getInstance().record(activity, wav, new RecordCallback() {
            public void onStop() {
                stopped[0] = true;
            }

            public void onProgress(String text) {
            }
        });
        // Polls for up to 500 × 10 ms of real time. Each round idles the main looper so callbacks
        // posted to it can run.
        for (int i = 0; i < 500 && !stopped[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 3 s of 16 kHz 16-bit mono after the 44-byte header
        assertEquals(44 + 3 * 16000 * 2, wav.length());
    }

    @Test
    public void consentOkClosesDialog() {
        open();
        // The consent preference opens a dialog that its OK button closes.
        pref("consent_setting").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
