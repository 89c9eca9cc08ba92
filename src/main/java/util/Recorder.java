/*
 * Records microphone audio as a 16 kHz mono 16-bit WAV file on a worker thread, one recording at a
 * time through a shared instance. The thread field doubles as the stop signal: record stops any
 * earlier capture and sets a new thread, and stop clears the field. The capture loop ends once the
 * field no longer holds its own thread. Progress text and the final stop notice reach the callback
 * on the main thread.
 */
package util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import callback.RecordCallback;
import utils.PrefsHelper;

public class Recorder {
    private static final int RATE = 16000;
    private static Recorder instance;
    /**
     * The field is volatile so the capture loop sees a cleared value set from another thread.
     */
    private volatile Thread thread;

    public static synchronized Recorder getInstance() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    public synchronized void record(Context ctx, final File wavFile, final RecordCallback cb) {
        stop();
        final int maxSeconds = PrefsHelper.getInt(ctx, "pref_maxrecord_time", 7);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(wavFile, maxSeconds, cb);
            }
        });
        thread.start();
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        // Waits up to two seconds for the old capture to write its header, but never joins the
        // capture thread itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void capture(File wavFile, int maxSeconds, final RecordCallback cb) {
        AudioRecord audioRecord = null;
        long dataBytes = 0;
        try {
            File dir = wavFile.getParentFile();
            if (dir != null) dir.mkdirs();
            int bufSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            // An uninitialised recorder ends the capture early, and the outer finally still
            // releases it and sends the stop notice.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) return;
            RandomAccessFile out = new RandomAccessFile(wavFile, "rw");
            try {
                out.setLength(0);
                // Reserves 44 bytes for the header, which is rewritten once the data length is
                // known.
                out.write(new byte[44]);
                byte[] buffer = new byte[bufSize];
                // Each sample takes two bytes, so the default 7 seconds gives 7 * 16000 * 2 =
                // 224000 bytes. The wall-clock limit allows one extra second, and each read is
                // capped so the data never passes maxBytes.
                long maxBytes = (long) maxSeconds * RATE * 2;
                long maxMillis = maxSeconds * 1000L;
                long start = System.currentTimeMillis();
                int shownSecond = -1;
                audioRecord.startRecording();
                while (thread == Thread.currentThread() && dataBytes < maxBytes && System.currentTimeMillis() - start < maxMillis + 1000) {
                    int n = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - dataBytes));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    dataBytes += n;
                    // This is whole seconds recorded, at 32000 bytes per second, and a message is
                    // posted only when the number changes.
                    int second = (int) (dataBytes / (RATE * 2));
                    if (second != shownSecond) {
                        shownSecond = second;
                        post(cb, "Recording " + second + "s");
                    }
                }
                audioRecord.stop();
            } finally {
                out.seek(0);
                out.write(wavHeader(dataBytes));
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioRecord != null) audioRecord.release();
            // An empty progress text clears the display, and then null is posted as the stop
            // notice, so the callback must not be null.
            post(cb, "");
            post(cb, null);
        }
    }

    private void post(final RecordCallback cb, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (text == null) cb.onStop();
                else cb.onProgress(text);
            }
        });
    }

    private static byte[] wavHeader(long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds a little-endian PCM WAV header: RIFF size of 36 plus the data, a 16-byte fmt
        // chunk, format 1, one channel, the rate, 32000 bytes per second, block align 2, 16 bits,
        // then the data size.
        b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }
}
