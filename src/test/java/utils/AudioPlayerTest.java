/*
 * Robolectric test of AudioPlayer: reads a stored clip from the phrase table, plays it with a
 * completion listener, and checks the listener runs once when a clip plays to its end and not at
 * all for a clip stopped first.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import listeners.ClearListener;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void clipFromTheDatabasePlaysToItsEndOnceAndAStoppedOneSaysNothing() {
        // Every data source is reported to last 500 ms, so idling 600 ms carries playback past its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] clip;
        try (Cursor cursor = DatabaseManager.getInstance().getDatabase(activity)
                .rawQuery("SELECT data FROM englishphrase where _id = 1", null)) {
            cursor.moveToFirst();
            clip = cursor.getBlob(0);
        }
        // The stored clip begins with a RIFF header, so it is playable WAV data.
        assertEquals("RIFF", new String(clip, 0, 4));
        // One-element array so the lambda can count completions.
        final int[] ended = {0};
        ClearListener listener = () -> ended[0]++;

        AudioPlayer.getInstance().play(clip, activity, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The clip played to its end and the listener ran exactly once.
        assertEquals(1, ended[0]);

        AudioPlayer.getInstance().play(clip, activity, listener);
        // Stopping before the 500 ms end means no completion, so the count stays at 1.
        AudioPlayer.getInstance().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ended[0]);
    }
}
