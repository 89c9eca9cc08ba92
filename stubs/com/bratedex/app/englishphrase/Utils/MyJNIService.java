package com.bratedex.app.englishphrase.Utils;

/**
 * Stand-in for the app's native audio library, which is not in the sources: the database stores
 * each clip as a playable WAV, so the stored clip is handed back as it is.
 */
public class MyJNIService {

    public static void initialize() {
    }

    public static byte[] PlayBuffer(byte[] data) {
        return data;
    }
}
