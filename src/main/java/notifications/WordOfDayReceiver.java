package notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm that MainActivity schedules and posts the word of the day.
 */
public class WordOfDayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WordOfDayNotifier.buildNotification(context);
    }
}
