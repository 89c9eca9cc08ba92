/*
 * Base for plain activities that show an adaptive banner in the container with id
 * ad_view_container and count clicks toward a full-screen ad. A subclass calls showAdWhenLaidOut
 * after its layout is set. That call posts loadAd, which measures the container through
 * createAdSize, replaces any earlier AdView and requests an ad with consent extras. A
 * configuration change repeats the banner load and asks AdManager to load and prepare its
 * interstitial, and onDestroy releases the last AdView.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bratedex.app.englishphrase.R;

import common.AdManager;
import utils.LocaleHelper;
import utils.PrefsHelper;

public abstract class BannerActivity extends Activity {
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Converts the container width from pixels to density-independent units for the adaptive size;
     * for example, a 1080-pixel width at density 2.75 gives 392.
     */
    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    private void loadAd() {

            if (adView != null) {
                adView.destroy();  // the banner this one replaces
            }
            adView = new AdView(this);
            adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));

            // Add the AdView to the view hierarchy.
            adContainer.removeAllViews();
            // The container was cleared first, so a reload after a configuration change leaves
            // only one AdView; the one it replaced was destroyed above.
            adContainer.addView(adView);

            AdSize adSize = createAdSize();
            adView.setAdSize(adSize);

            // With no stored answer the preference defaults to true, so the request carries "npa"
            // = "1", AdMob's flag for non-personalized ads, until a false value is saved.
            boolean isEuConsent = PrefsHelper.getBoolean(this, "PREF_CONSENT_IS_EU", true);
            Bundle extras = new Bundle();
            if (isEuConsent) {
                extras.putString("npa", "1");
            }

            // Start loading the ad.
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adView.loadAd(adRequest);


    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    protected void showAdWhenLaidOut() {
        try {
            // Posting defers loadAd until the container has been through layout, so createAdSize
            // sees its real width. If the layout has no such container, the resulting exception is
            // caught and only printed.
            adContainer = findViewById(R.id.ad_view_container);

            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void countFullscreenClick(Activity activity) {
        // The stored counter starts at 1 and gains one per click, so on a fresh install clicks 1
        // to 19 raise it to 20 and the 20th click asks AdManager to show the interstitial. It goes
        // back to 1 only when that call returns true, so an unshown ad leaves the counter at 20 or
        // more and the next click tries again.
        int counter = PrefsHelper.getInt(this, "CNT_CLICK_FR", 1);

        if(counter >= 20) {
            boolean resetCount = AdManager.getInstance().showInterstitialAd(activity);
            if(resetCount)
                PrefsHelper.putInt(this, "CNT_CLICK_FR", 1);
        }
        else
            PrefsHelper.putInt(this, "CNT_CLICK_FR", counter + 1);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        showAdWhenLaidOut();

        AdManager.getInstance().loadInterstitialAd(this);
        AdManager.getInstance().prepareAds(this);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
}
