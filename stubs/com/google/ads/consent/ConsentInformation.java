package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK: there is no consent service to ask.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Asks for the user's consent again. */
    public void o() {
    }
}
