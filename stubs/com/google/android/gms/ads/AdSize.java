package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's banner size.
 */
public class AdSize {
    final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /** The adaptive banner size for a width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
