/*
 * Hosts the home screen: a pager of tabs, a search list that replaces the pager while a query is
 * typed, and a bottom menu that opens other screens. Typed text flows through afterTextChanged
 * into search, which swaps the search adapter's cursor and toggles which view is visible. The
 * query is kept in a field so that a tapped result can pass it on with its position. On creation
 * the screen also schedules the repeating word-of-the-day broadcast unless the alarm preference is
 * off.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bratedex.app.englishphrase.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import adapters.PhrasePagerAdapter;
import adapters.PhraseSearchAdapter;
import ads.BannerAppCompatActivity;
import notifications.WordOfDayReceiver;
import utils.PrefsHelper;

/**
 * The home screen: three tabs (review ranges, practice ranges, all phrases), a search over the
 * phrases and the bottom navigation to the bookmarks, the recordings and the settings.
 */
public class MainActivity extends BannerAppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * These fields are static so cancelAlarm can reach the alarm without an instance. Both stay
     * null until scheduleAlarm runs in this process, and until then cancelAlarm does nothing.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;
    ViewPager viewPager;
    ListView searchList;
    PhraseSearchAdapter searchAdapter;
    String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_preference_updated", "1");
        // The theme has to be set before setContentView so the inflated views use it. The value
        // "2" picks AppTheme0, and any other value picks AppTheme.
        setTheme(theme.equals("2") ? R.style.AppTheme0 : R.style.AppTheme);
        setContentView(R.layout.activity_main);
        attachLayoutListener();
        showAdWhenLaidOut();

        ArrayList<String> titles = new ArrayList<>(Arrays.asList(getString(R.string.tab_review),
                getString(R.string.tab_practice), getString(R.string.tab_phrases)));
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PhrasePagerAdapter(getSupportFragmentManager(), titles, titles));

        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language_preference", "en");
        searchAdapter = new PhraseSearchAdapter(this, null, language);
        searchList = findViewById(R.id.search_list);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ShowPhraseActivityViewpager.class);
                intent.putExtra("REQUEST_FROM", 2);
                intent.putExtra("GROUP_LETTER", searchQuery);
                // The position is within the current search results and is paired with the query
                // that produced them.
                intent.putExtra("LISTPOSITION", position);
                startActivity(intent);
            }
        });
        EditText searchText = findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed so that text of only spaces counts as empty and shows the
                // tabs again.
                search(s.toString().trim());
            }
        });

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation_view);
        navigation.setOnNavigationItemSelectedListener(this);

        if (PrefsHelper.getBoolean(this, "pref_enable_alrarm", true)) {
            scheduleAlarm(this);
        }
    }

    void search(String query) {
        searchQuery = query;
        // An empty query skips the database and clears the adapter's cursor; otherwise the
        // adapter's query method is called directly here. changeCursor closes the previous cursor.
        Cursor cursor = query.isEmpty() ? null : searchAdapter.runQueryOnBackgroundThread(query);
        searchAdapter.changeCursor(cursor);
        searchList.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        viewPager.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Class<?> target;
        switch (item.getItemId()) {
            case R.id.nav_bookmarks:
                target = YourBookmarkActivity.class;
                break;
            case R.id.nav_records:
                target = YourRecordFilesActivity.class;
                break;
            case R.id.nav_settings:
                target = SettingActivity.class;
                break;
            default:
                return false;
        }
        startActivity(new Intent(this, target));
        return true;
    }

    /**
     * Repeats the word-of-the-day alarm from the stored time ("H:M", default "08:00"), spaced by
     * the chosen frequency in hours.
     */
    public static void scheduleAlarm(Context context) {
        // The stored time must be "H:M" with numbers on both sides. A value without a colon, or
        // with non-digits, throws here or in parseInt below.
        String[] time = PrefsHelper.getString(context, "pref_alarm_time", "08:00").split(":");
        int hours = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("notification_preference_updated_frequency", "1"));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow: at 09:30 with "08:00" stored, the first
        // alarm fires at 08:00 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same receiver intent yields the same PendingIntent on each call,
        // so setRepeating replaces an earlier alarm instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WordOfDayReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The interval is the frequency times one hour: "1" repeats hourly, and "24" repeats once
        // a day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                hours * AlarmManager.INTERVAL_HOUR, alarmIntent);
    }

    public static void cancelAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }
}
