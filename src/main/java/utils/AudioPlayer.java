package utils;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import listeners.ClearListener;

/**
 * Plays one clip at a time. The clip's bytes are written to the cache folder and played from
 * there; the listener, if given, is called when the clip has played to its end.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer mediaPlayer;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void play(byte[] data, Activity activity, final ClearListener listener) {
        stop();
        try {
            File clip = new File(activity.getCacheDir(), "clip.wav");
            try (FileOutputStream out = new FileOutputStream(clip)) {
                out.write(data);
            }
            final MediaPlayer player = new MediaPlayer();
            player.setDataSource(clip.getPath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (listener != null) {
                        listener.onClear();
                    }
                }
            });
            player.prepare();
            mediaPlayer = player;
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
