/*
 * Hosts the app's settings screen: the activity wraps its base context through LocaleHelper, shows
 * a toolbar with only a back button, and puts a SettingsFragment into the settings container. When
 * a nested screen opens, a new fragment rooted at that screen replaces it. The fragment loads the
 * preference XML in onActivityCreated, fills each summary from stored values, and wires dialogs
 * for record length, alarm time and ad consent. It listens to the default shared preferences until
 * its view is destroyed. Values are read through the default preferences, a private
 * "pref_englishphrase" file and PrefsHelper, and the static context and alarm flag let fragment
 * listeners schedule or cancel the alarm through MainActivity.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.bratedex.app.englishphrase.R;
import com.google.ads.consent.ConsentInformation;

import utils.LocaleHelper;
import utils.PrefsHelper;

/**
 * Implements the nested-screen callback so that a tap on a PreferenceScreen entry swaps in a new
 * fragment rather than using the library's default handling.
 */
public class SettingActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback
{
    /**
     * Set to the live activity in onCreate; the fragment's listeners pass it to
     * MainActivity.scheduleAlarm and PrefsHelper, so it refers to whichever SettingActivity was
     * created most recently.
     */
    static Context activityContext;
    ImageButton backButton;
    /**
     * Shared alarm flag: loaded from "pref_enable_alrarm" (default true) in onActivityCreated,
     * flipped by the switch branch of the change listener, and read by the frequency and time
     * listeners to decide whether to reschedule.
     */
    static boolean alarmEnabled;
    
    /**
     * Returning true tells the preference library the screen change is handled here.
     */
    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat preferenceFragment, final PreferenceScreen preferenceScreen) {
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        final SettingsFragment settingsFragment = new SettingsFragment();
        final Bundle arguments = new Bundle();
        // The screen's key goes under the argument name PreferenceFragmentCompat reads as its
        // root, which the library passes to onCreatePreferences as rootKey.
        arguments.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        settingsFragment.setArguments(arguments);
        // The screen key serves as both the fragment tag and the back-stack name, so Back pops to
        // the previous screen.
        transaction.replace(R.id.settings_container, settingsFragment, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        return true;
    }
    
    @Override
    protected void attachBaseContext(final Context context) {
        // Wrapping here, before any resources are loaded, makes the activity's strings follow the
        // locale chosen through LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrap(context));
    }
    
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_setting);
        // Stored statically so the fragment's listeners, which run without a direct activity
        // reference, can still reach a Context.
        SettingActivity.activityContext = this;
        ((TextView)this.findViewById(R.id.toolbar_title)).setText(this.getString(R.string.title_settings));
        (this.backButton = this.findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                SettingActivity.this.finish();
            }
        });
        // The shared toolbar layout has a menu button that this screen hides.
        this.findViewById(R.id.menu_button).setVisibility(View.GONE);
        // Only on first creation; after a configuration change the FragmentManager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (bundle == null) {
            // Reuses a fragment already registered under the tag, otherwise creates one; the same
            // tag is used in the replace below.
            Fragment settingsFragment = this.getSupportFragmentManager().findFragmentByTag("my_preference_fragment");
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
            }
            final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings_container, settingsFragment, "my_preference_fragment");
            transaction.commit();
        }
    }
    
    /**
     * Static nested class so the framework can recreate it with the no-argument constructor.
     * Listener objects are built in the constructor, while views and preferences are bound in
     * onActivityCreated.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        /**
         * okButton, cancelButton and dialog are shared by the consent and record-time dialogs;
         * each dialog overwrites them when shown.
         */
        private Preference consentPreference;
        private AlertDialog dialog;
        private SwitchPreference alarmSwitchPreference;
        SharedPreferences defaultPreferences;
        ListPreference notificationPreference;
        ListPreference themePreference;
        /**
         * Parallel value/entry arrays loaded from resources: index i of a values array matches
         * index i of its entries array, and summaries are found by that index.
         */
        String[] frequencyValues;
        String[] frequencyEntries;
        String[] notificationValues;
        String[] notificationEntries;
        String[] languageValues;
        ListPreference frequencyPreference;
        private TextView recordTimeText;
        private SeekBar recordSeekBar;
        private Button okButton;
        private Button cancelButton;
        private Preference recordTimePreference;
        /**
         * Defaults before preferences are read: frequency "1" and an alarm at 07:00;
         * onActivityCreated overwrites the frequency and the hour and minute from storage.
         */
        String selectedFrequency;
        int alarmHour;
        int alarmMinute;
        TimePickerDialog timePickerDialog;
        private Preference alarmTimePreference;
        private Activity activity;
        /**
         * Private "pref_englishphrase" file, assigned in onActivityCreated; static, so every
         * fragment instance shares the last assignment.
         */
        static SharedPreferences appPreferences;
        SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
        TimePickerDialog.OnTimeSetListener timeSetListener;
        Preference.OnPreferenceClickListener alarmTimeClickListener;
        
        public SettingsFragment() {
            super();
            this.selectedFrequency = "1";
            this.alarmHour = 7;
            this.alarmMinute = 0;
            // Reacts to writes in the default preferences. It looks up the changed key on this
            // screen and branches on whether it is a list or a switch; keys that are not found
            // give null and fall through both branches.
            this.preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                    final Preference preference = SettingsFragment.this.findPreference(key);
                    if (preference instanceof ListPreference) {
                        // Language and theme both need resources reloaded, so after showing the
                        // raw value as the summary they restart the app through restartApp.
                        if (key.equals("language_preference") || key.equals("theme_preference_updated")) {
                            final ListPreference listPreference = (ListPreference)preference;
                            SettingsFragment.this.defaultPreferences.edit().putString(key, key);
                            SettingsFragment.this.defaultPreferences.edit().commit();
                            preference.setSummary(listPreference.getValue());
                            SettingsFragment.this.restartApp();
                            return;
                        }
                        if (key.equals("notification_preference_updated_frequency")) {
                            final ListPreference listPreference = (ListPreference)preference;
                            SettingsFragment.this.selectedFrequency = listPreference.getValue();
                            int index = 0;
                            // Linear search for the chosen value. If it is absent the index ends
                            // equal to the length and is clamped to the last entry, e.g. values
                            // {"1","2","3"} with "9" stored give 3, then 2.
                            while (index < SettingsFragment.this.frequencyValues.length && !SettingsFragment.this.frequencyValues[index].equals(listPreference.getValue())) {
                                ++index;
                            }
                            // With empty arrays the clamp gives -1 and the lookup below throws;
                            // the catch only logs it, leaving the summary unchanged.
                            if (index == SettingsFragment.this.frequencyValues.length) {
                                index = index - 1;
                            }
                            try {
                                preference.setSummary(SettingsFragment.this.frequencyEntries[index]);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The alarm is rescheduled with the new frequency only while alarms
                            // are enabled; otherwise the value just waits in storage.
                            if (SettingActivity.alarmEnabled) {
                                MainActivity.scheduleAlarm(SettingActivity.activityContext);
                            }
                            return;
                        }
                        // Notification choice only updates the summary text, with the same
                        // search-and-clamp lookup as frequency.
                        if (key.equals("notification_preference_updated")) {
                            final ListPreference listPreference = (ListPreference)preference;
                            int index = 0;
                            while (index < SettingsFragment.this.notificationValues.length && !SettingsFragment.this.notificationValues[index].equals(listPreference.getValue())) {
                                ++index;
                            }
                            if (index == SettingsFragment.this.notificationValues.length) {
                                index = index - 1;
                            }
                            try {
                                preference.setSummary(SettingsFragment.this.notificationEntries[index]);
                                return;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        }
                        return;
                    }
                    // Any switch on this screen toggles the alarm. Turning it off cancels the
                    // alarm, and turning it on schedules one, with the flag saved to
                    // "pref_enable_alrarm" either way.
                    if (preference instanceof SwitchPreference) {
                        if (!((SwitchPreference)preference).isChecked()) {
                            MainActivity.cancelAlarm();
                            SettingActivity.alarmEnabled = false;
                            PrefsHelper.putBoolean(SettingActivity.activityContext, "pref_enable_alrarm", SettingActivity.alarmEnabled);
                            return;
                        }
                        SettingActivity.alarmEnabled = true;
                        PrefsHelper.putBoolean(SettingActivity.activityContext, "pref_enable_alrarm", SettingActivity.alarmEnabled);
                        MainActivity.scheduleAlarm(SettingActivity.activityContext);
                    }
                }
            };
            // Called when the time picker is confirmed. The time is stored unpadded as hour:minute
            // (e.g. 7 and 5 give "7:5"), which the click listener and onActivityCreated parse back
            // with Integer.parseInt.
            this.timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(final TimePicker timePicker, final int hour, final int minute) {
                    try {
                        PrefsHelper.putString(SettingsFragment.this.activity, "pref_alarm_time", hour + ":" + minute);
                        final StringBuilder sb = new StringBuilder();
                        String suffix;
                        // Hours 0–11 are shown as is with AM, so 0:05 gives "00:05 AM". Hour 12
                        // stays 12 and hours 13–23 drop by 12 with PM, so 15:30 gives "03:30 PM".
                        if (hour >= 0 && hour < 12) {
                            sb.append(String.format("%02d", hour));
                            sb.append(":");
                            sb.append(String.format("%02d", minute));
                            suffix = " AM";
                        }
                        else {
                            sb.append(String.format("%02d", hour > 12 ? hour - 12 : hour));
                            sb.append(":");
                            sb.append(String.format("%02d", minute));
                            suffix = " PM";
                        }
                        final String timeText = sb.append(suffix).toString();

                        SettingsFragment.this.setPreferenceSummary("TimeAlarmSetting", timeText);
                        System.out.println("Change time, is enable = " + SettingActivity.alarmEnabled);
                        // Cancels before scheduling so that only the alarm at the new time
                        // remains.
                        if (SettingActivity.alarmEnabled) {
                            MainActivity.cancelAlarm();
                            MainActivity.scheduleAlarm(SettingActivity.activityContext);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Opens a time picker preset from the stored "pref_alarm_time" (default "08:00"),
            // using 24-hour mode when the system setting asks for it.
            this.alarmTimeClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    try {
                        final String[] split = PrefsHelper.getString(SettingsFragment.this.activity, "pref_alarm_time", "08:00").split(":");
                        final int hour = Integer.parseInt(split[0]);
                        final int minute = Integer.parseInt(split[1]);
                        SettingsFragment.this.timePickerDialog = new TimePickerDialog(SettingsFragment.this.activity, SettingsFragment.this.timeSetListener, hour, minute, DateFormat.is24HourFormat(SettingsFragment.this.activity));
                        // Skips showing while the activity is finishing; a parse failure on a
                        // malformed stored time is caught above, so no dialog appears.
                        if (SettingsFragment.this.timePickerDialog != null && !SettingsFragment.this.activity.isFinishing()) {
                            SettingsFragment.this.timePickerDialog.show();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Returning false leaves the click to the preference's default handling as
                    // well.
                    return false;
                }
            };
        }
        
        /**
         * Builds the consent dialog from its layout each time it is called and stores the buttons
         * and dialog in shared fields that the click handlers read.
         */
        private void showConsentDialog() {
            final View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_consent, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setView(dialogView);
            builder.setCancelable(true);
            this.okButton = dialogView.findViewById(R.id.ok_button);
            this.cancelButton = dialogView.findViewById(R.id.cancel_button);
            this.dialog = builder.create();
            this.okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Calls o() on the app-wide ConsentInformation instance, then dismisses; the
                    // summary set in onActivityCreated is not refreshed here.
                    ConsentInformation.getInstance(SettingsFragment.this.getActivity().getApplicationContext()).o();
                    try {
                        if (SettingsFragment.this.dialog.isShowing()) {
                            SettingsFragment.this.dialog.dismiss();
                        }
                    }
                    catch (Exception ex) {}
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    try {
                        if (SettingsFragment.this.dialog.isShowing()) {
                            SettingsFragment.this.dialog.dismiss();
                        }
                    }
                    catch (Exception ex) {}
                }
            });
            this.dialog.show();
        }

        /**
         * Applies the stored language (default "en") through LocaleHelper, relaunches the app's
         * launch activity with FLAG_ACTIVITY_CLEAR_TASK, and ends the process with System.exit(0)
         * so every screen rebuilds with the new settings.
         */
        private void restartApp() {
            try {
                final String language = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("language_preference", "en");
                LocaleHelper.setLocale(this.getActivity(), language);
                final Intent launchIntentForPackage = this.getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(this.getActivity().getBaseContext().getPackageName());
                // If the package has no launch intent it is null and this throws; the catch logs
                // it and no restart happens.
                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(launchIntentForPackage);
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * The seek bar works from zero, so progress is seconds minus one, e.g. the default 7
         * seconds sets progress 6, and progress 0 means 1 second.
         */
        private void showRecordTimeDialog() {
            final View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_record_time, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setView(dialogView);
            builder.setCancelable(true);
            this.recordTimeText = dialogView.findViewById(R.id.record_time_text);
            this.recordSeekBar = dialogView.findViewById(R.id.record_time_seekbar);
            this.okButton = dialogView.findViewById(R.id.ok_button);
            this.cancelButton = dialogView.findViewById(R.id.cancel_button);
            this.dialog = builder.create();
            final int recordTime = SettingsFragment.appPreferences.getInt("pref_maxrecord_time", 7);
            this.recordTimeText.setText(recordTime + " seconds");
            this.recordSeekBar.setProgress(recordTime - 1);
            this.recordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only updates the label while dragging; nothing is saved until OK is pressed.
                    SettingsFragment.this.recordTimeText.setText(progress + 1 + " seconds");
                }
                
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Converts back from progress to seconds, saves asynchronously with apply(),
                    // then shows the new value in the record_time summary.
                    final int seconds = SettingsFragment.this.recordSeekBar.getProgress() + 1;
                    final SharedPreferences.Editor editor = SettingsFragment.appPreferences.edit();
                    editor.putInt("pref_maxrecord_time", seconds);
                    editor.apply();
                    try {
                        SettingsFragment.this.dialog.dismiss();
                    }
                    catch (Exception ex) {}
                    SettingsFragment.this.setPreferenceSummary("record_time", seconds + " seconds");
                }
            });
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    try {
                        SettingsFragment.this.dialog.dismiss();
                    }
                    catch (Exception ex) {}
                }
            });
            this.dialog.show();
        }
        
        /**
         * Missing keys are ignored, so callers need not check whether the preference exists on the
         * current screen.
         */
        private void setPreferenceSummary(final String key, final String summary) {
            final Preference preference = this.findPreference(key);
            if (preference != null) {
                preference.setSummary(summary);
            }
        }
        
        /**
         * All preference setup happens here, not in onCreatePreferences, so it runs each time the
         * fragment's activity is created. The change listener is registered only at the end, after
         * every summary is filled, so setup does not trigger it.
         */
        public void onActivityCreated(final Bundle bundle) {
            super.onActivityCreated(bundle);
            this.addPreferencesFromResource(R.xml.preferences);
            this.frequencyValues = this.getResources().getStringArray(R.array.pref_frequency_values);
            this.frequencyEntries = this.getResources().getStringArray(R.array.pref_frequency_entries);
            this.notificationValues = this.getResources().getStringArray(R.array.pref_notification_values);
            this.notificationEntries = this.getResources().getStringArray(R.array.pref_notification_entries);
            // The default preferences back the list and switch entries, while the private file
            // below holds the record time.
            this.defaultPreferences = this.getPreferenceManager().getSharedPreferences();
            this.activity = this.getActivity();
            SettingsFragment.appPreferences = this.activity.getSharedPreferences("pref_englishphrase", Context.MODE_PRIVATE);
            final ListPreference list = this.findPreference("language_preference");
            final String language = this.defaultPreferences.getString("language_preference", "en");
            this.languageValues = this.getResources().getStringArray(R.array.pref_language_values);
            int languageIndex;
            // Same search-and-clamp lookup as the change listener: an unknown stored language
            // shows the last language entry.
            for (languageIndex = 0; languageIndex < this.languageValues.length && !this.languageValues[languageIndex].equals(language); ++languageIndex) {
            }
            if (languageIndex == this.languageValues.length) {
                languageIndex = languageIndex - 1;
            }
            try {
                list.setSummary(this.getResources().getStringArray(R.array.pref_language_entries)[languageIndex]);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.themePreference = this.findPreference("theme_preference_updated");
            // Theme and notification both default to "1" when unset, before the lookup.
            final String theme = this.defaultPreferences.getString("theme_preference_updated", "1");
            final String[] stringArray = this.getResources().getStringArray(R.array.pref_theme_values);
            int themeIndex;
            for (themeIndex = 0; themeIndex < stringArray.length && !stringArray[themeIndex].equals(theme); ++themeIndex) {
            }
            if (themeIndex == stringArray.length) {
                themeIndex = themeIndex - 1;
            }
            try {
                this.themePreference.setSummary(this.getResources().getStringArray(R.array.pref_theme_entries)[themeIndex]);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            this.notificationPreference = this.findPreference("notification_preference_updated");
            final String notification = this.defaultPreferences.getString("notification_preference_updated", "1");
            int notificationIndex;
            for (notificationIndex = 0; notificationIndex < this.notificationValues.length && !this.notificationValues[notificationIndex].equals(notification); ++notificationIndex) {
            }
            if (notificationIndex == this.notificationValues.length) {
                notificationIndex = notificationIndex - 1;
            }
            try {
                this.notificationPreference.setSummary(this.notificationEntries[notificationIndex]);
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
            this.frequencyPreference = this.findPreference("notification_preference_updated_frequency");
            // Also refreshes selectedFrequency from storage, replacing the constructor default.
            this.selectedFrequency = this.defaultPreferences.getString("notification_preference_updated_frequency", "1");
            int frequencyIndex;
            for (frequencyIndex = 0; frequencyIndex < this.frequencyValues.length && !this.frequencyValues[frequencyIndex].equals(this.selectedFrequency); ++frequencyIndex) {
            }
            if (frequencyIndex == this.frequencyValues.length) {
                frequencyIndex = frequencyIndex - 1;
            }
            try {
                this.frequencyPreference.setSummary(this.frequencyEntries[frequencyIndex]);
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
            this.recordTimePreference = this.findPreference("record_time");
            this.alarmTimePreference = this.findPreference("TimeAlarmSetting");
            this.alarmSwitchPreference = this.findPreference("isEnableAlarm");
            // The alarm is treated as enabled until the user turns it off.
            SettingActivity.alarmEnabled = PrefsHelper.getBoolean(this.activity, "pref_enable_alrarm", true);
            this.alarmSwitchPreference.setChecked(SettingActivity.alarmEnabled);
            // Read through PrefsHelper with the same key and default (7) that the record-time
            // dialog uses.
            this.setPreferenceSummary("record_time", PrefsHelper.getInt(this.activity, "pref_maxrecord_time", 7) + " seconds");
            // Same parsing and AM/PM formatting as the time-set listener, so the summary shown at
            // startup matches the one shown after a change.
            final String[] split = PrefsHelper.getString(this.activity, "pref_alarm_time", "08:00").split(":");
            this.alarmHour = Integer.parseInt(split[0]);
            this.alarmMinute = Integer.parseInt(split[1]);
            final StringBuilder sb = new StringBuilder();
            String suffix;
            if (this.alarmHour >= 0 && this.alarmHour < 12) {
                sb.append(String.format("%02d", this.alarmHour));
                sb.append(":");
                sb.append(String.format("%02d", this.alarmMinute));
                suffix = " AM";
            }
            else {
                sb.append(String.format("%02d", this.alarmHour > 12 ? this.alarmHour - 12 : this.alarmHour));
                sb.append(":");
                sb.append(String.format("%02d", this.alarmMinute));
                suffix = " PM";
            }
            this.setPreferenceSummary("TimeAlarmSetting", sb.append(suffix).toString());
            this.recordTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.showRecordTimeDialog();
                    return false;
                }
            });
            (this.consentPreference = this.findPreference("consent_setting")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsFragment.this.showConsentDialog();
                    return false;
                }
            });
            // A stored true for "PREF_CONSENT_IS_EU" shows "Non-Personalized Ads"; false or unset
            // shows "Personalized Ads".
            this.setPreferenceSummary("consent_setting", PrefsHelper.getBoolean(this.activity, "PREF_CONSENT_IS_EU", false) ? "Non-Personalized Ads" : "Personalized Ads");
            this.alarmTimePreference.setOnPreferenceClickListener(this.alarmTimeClickListener);
            // Registered last; paired with the unregister in onDestroyView so each view lifetime
            // holds one registration.
            this.defaultPreferences.registerOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        }
        
        public void onDestroyView() {
            super.onDestroyView();
            // Stops callbacks that would otherwise act on preferences of a view that no longer
            // exists.
            this.defaultPreferences.unregisterOnSharedPreferenceChangeListener(this.preferenceChangeListener);
        }

        public void onAttach(final Context context) {
            super.onAttach(context);
        }
        
        public void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
        }
        
        /**
         * Left empty because the XML is added in onActivityCreated, so rootKey goes unused here.
         */
        @Override
        public void onCreatePreferences(final Bundle bundle, final String rootKey) {
        }
    }
}
