/*
 * Base for AppCompat screens that show an adaptive banner and hide it, together with the bottom
 * navigation bar, while the soft keyboard is open. showAdWhenLaidOut posts loadAd, which sizes and
 * loads a fresh AdView in ad_view_container. attachLayoutListener computes a 100 dp threshold and
 * registers a global-layout listener on the view with id root, which calls hideAds or showAds when
 * the keyboard state flips. adHidden records hiding for the keyboard, so a return to portrait does
 * not reveal the banner early, and the subscription check through AppUtils keeps the container
 * gone for subscribers.
 */
package ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bratedex.app.englishphrase.R;

import common.AdManager;
import utils.AppUtils;
import utils.LocaleHelper;
import utils.PrefsHelper;

public abstract class BannerAppCompatActivity extends AppCompatActivity {
    private AdView adView;
    private FrameLayout adContainer;
    private int keyboardThreshold;
    private ViewGroup rootLayout;
    /**
     * Treats the keyboard as open when the root view is taller than the visible window frame by
     * more than keyboardThreshold pixels. For example, a 2000-pixel root with a 1200-pixel visible
     * frame differs by 800, above a threshold of 275 at density 2.75. Only a change of state calls
     * hideAds or showAds, so repeated layouts with the keyboard open do nothing more.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Reused on every callback, so no rectangle is allocated per layout pass.
                private final Rect visibleFrame = new Rect();
                private boolean keyboardOpen = false;

                @Override
                public void onGlobalLayout() {
                    ViewGroup root = findViewById(R.id.root);

                    root.getWindowVisibleDisplayFrame(visibleFrame);
                    int heightDiff = root.getRootView().getHeight() - visibleFrame.height();
                    boolean nowOpen = heightDiff > keyboardThreshold;

                    if (nowOpen == keyboardOpen) {
                        return; // no state change
                    }
                    keyboardOpen = nowOpen;

                    if (nowOpen) {
                        hideAds();
                    } else {
                        showAds(0);
                    }
                }
            };
    /**
     * Keeps repeated calls to attachLayoutListener from registering the listener more than once.
     */
    private boolean listenerAttached = false;
    boolean adHidden = false;


    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Before layout the container reports width 0, so the full screen width is used; the pixel
        // width divided by density gives the dp width the adaptive size needs.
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
            adContainer.addView(adView);

            AdSize adSize = createAdSize();
            adView.setAdSize(adSize);

            // A missing preference counts as EU consent and adds the non-personalized "npa" extra
            // to the request.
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

    protected void showAdWhenLaidOut() {
        try {
            adContainer = findViewById(R.id.ad_view_container);

            // Post a runnable to the UI thread to ensure the view has been laid out.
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

    protected void countFullscreenClick() {
        // Clicks 1 to 19 raise the stored counter from 1 to 20. From then on each click asks
        // AdManager for the interstitial, and only a true result resets the count to 1.
        int counter = PrefsHelper.getInt(this, "CNT_CLICK_FR", 1);

        if(counter >= 20) {
            boolean resetCount = AdManager.getInstance().showInterstitialAd(this);
            if(resetCount)
                PrefsHelper.putInt(this, "CNT_CLICK_FR", 1);
        }
        else
            PrefsHelper.putInt(this, "CNT_CLICK_FR", counter + 1);

    }

    protected void attachLayoutListener() {
        float dp = 100f;
        // The threshold is recomputed on every call, before the attached check, so it follows the
        // current density, while the listener itself is added only once.
        keyboardThreshold = Math.round(
                AppUtils.dpToPx(dp, this)
        );
        if (listenerAttached) return;

        rootLayout = findViewById(R.id.root);
        rootLayout
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);

        listenerAttached = true;
    }

    public boolean isAdHidden() {
        return adHidden;
    }

    /**
     * Pausing the AdView and setting adHidden lets showAds and onConfigurationChanged tell that
     * the banner was hidden for the keyboard.
     */
    protected void hideAds() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.pause();  // while it is hidden
        }
        adHidden = true;
        BottomNavigationView bottomNav =
                findViewById(R.id.bottom_navigation_view);
        if (bottomNav != null) bottomNav.setVisibility(View.GONE);
    }

    /**
     * For a subscriber the container stays gone, but the AdView, if any, is still resumed and the
     * bottom navigation is shown again.
     */
    protected void showAds(int delayMillis) {
        boolean isActiveSubscription = AppUtils.isSubscribed(this);
        if (isActiveSubscription) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }

        if (adView != null) {
            adView.resume();
        }
        BottomNavigationView bottomNav =
                findViewById(R.id.bottom_navigation_view);
        if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
        adHidden = false;
    }

    /**
     * Sets the flag alone, without changing visibility or pausing the AdView as hideAds and
     * showAds do.
     */
    public void setAdHidden(boolean adHidden) {
        this.adHidden = adHidden;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Check orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Hide the ad view
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                return;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Show the ad view, unless the user is subscribed or the open keyboard has hidden it
            if (adContainer != null && !AppUtils.isSubscribed(this) && !adHidden) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }

        // Each call builds a fresh AdView in the container, destroying and replacing the previous
        // one; a subscriber's rotation loads none.
        if (!AppUtils.isSubscribed(this)) showAdWhenLaidOut();

        AdManager.getInstance().loadInterstitialAd(this);
        AdManager.getInstance().prepareAds(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the field makes the null checks in loadAd, hideAds and showAds skip the
        // destroyed AdView.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
