package common;

import android.content.Context;

/**
 * Stand-in for the interstitial ads: none ever loads, so none is shown.
 */
public class AdManager {
    private static AdManager instance;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void loadInterstitialAd(Context context) {
    }

    public void prepareAds(Context context) {
    }

    public boolean showInterstitialAd(Context context) {
        return false;
    }
}
