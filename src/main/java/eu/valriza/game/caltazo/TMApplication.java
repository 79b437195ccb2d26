package eu.valriza.game.caltazo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

import ads.AdEvent;
import ads.AdUtils;
import app.util.PreferenceUtils;

/**
 * Owns the app-open ad lifecycle: it tracks the visible activity and shows an ad each time the
 * process comes to the foreground.
 */
public class TMApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private AppOpenAdManager adManager;
    private Activity currentActivity;
    private AdSettings settings;

    public AdSettings getSettings() {
        return settings;
    }

    public void showAppOpenAd(Activity activity, AdCallback listener) {
        if (adManager != null) {
            adManager.showAdIfAvailable(activity, listener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the ad manager exists, which onActivityStarted allows for by checking
        // for null.
        this.registerActivityLifecycleCallbacks(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("$OAD onInitializationComplete=", 1);
            }
        });

        // The observer is added before adManager is set, but onMoveToForeground checks for null,
        // so an early ON_START is skipped.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        adManager = new TMApplication.AppOpenAdManager();
        settings = new AdSettings();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Track the current activity only while no ad is showing.
        if (adManager != null) {
            if (!adManager.isShowing) {
                currentActivity = activity;
            }
        }
    }

    private void log(String m, int adlogLevel) {
        getEventLog().addMessage(m, adlogLevel);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * ON_START of the whole process, not of one activity. currentActivity may still be null on the
     * first start; no ad is shown then.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {

        boolean showFreshAd = getSettings().canRequestAds();
        if (showFreshAd) {
            if ((adManager != null) && (currentActivity != null)) {
                // Show the ad (if available) when the app moves to foreground.
                adManager.showAd(currentActivity);
            }
        }
    }

    private class AppOpenAdManager {

        /**
         * isLoading is used to prevent making multiple load calls when an ad is already loading.
         */
        private boolean isLoading = false;
        /**
         * isShowing tracks whether the app open ad is currently showing.
         */
        private boolean isShowing = false;
        private AppOpenAd appOpenAd = null;
        /**
         * The time the app open ad was loaded.
         */
        private long loadTime = 0;
        private long showTime = 0;

        /**
         * Check if the ad was loaded less than four hours ago and last shown more than 20 seconds ago.
         */
        private boolean isWithinTimeLimit() {
            // For example, an ad loaded 5 hours ago is stale, and one shown 10 seconds ago is too
            // recent; either makes the ad unavailable. showTime starts at 0, so a first show is
            // never blocked by the 20-second limit.
            boolean withinLimit1 = false;
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            long timeLimit1 = 4 * numMilliSecondsPerHour;
            withinLimit1 = (dateDifference < timeLimit1);

            long numMillisecondsPerSecond = 1000;
            boolean withinShowLimit = false;
            long howLongShowAgo = (new Date()).getTime() - this.showTime;
            long timeLimit3 = 20 * numMillisecondsPerSecond;
            withinShowLimit = (howLongShowAgo > timeLimit3);

            boolean result = withinLimit1 && withinShowLimit;
            return result;
        }

        /**
         * Check if ad exists and can be shown.
         */
        private boolean isAdAvailable() {
            return appOpenAd != null && isWithinTimeLimit();
        }

        public AppOpenAdManager() {
        }

        /**
         * Request an ad.
         */
        private void loadAd(Context context, AdCallback listener) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return;
            }

            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();

            AppOpenAd.load(
                    context,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    request,
                    1,
                    new AppOpenAd.AppOpenAdLoadCallback() {

                        // Clearing isLoading lets a later show request try loading again.
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoading = false;
                            listener.onAdEvent(AdEvent.ON_AD_FAILED_TO_LOAD);
                            log("$OAD onAdFailedToLoad=" + loadAdError.getMessage(), 1);
                        }

                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            loadTime = (new Date()).getTime();
                            listener.onAdEvent(AdEvent.ON_AD_LOADED);
                            log("$OAD OPENADD onAdLoaded", 1);
                        }
                    });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        private void showAd(Activity activity) {
            showAdIfAvailable(
                    activity,
                    new AdCallback() {

                        @Override
                        public void onAdEvent(AdEvent onEvent) {
                            log("$OAD onShowAdComplete=", 1);
                        }
                    });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        private void showAdIfAvailable(Activity activity, AdCallback listener) {

            log("$OAD showAdIfAvailable START", 1);

            // If the app open ad is already showing, do not show the ad again.
            if (isShowing) {
                listener.onAdEvent(AdEvent.ON_AD_IS_ALREADY_SHOWING);
                return;
            }

            boolean canRequestAds = getSettings().canRequestAds();
            if (!canRequestAds) {
                listener.onAdEvent(AdEvent.ON_AD_CAN_NOT_REQUEST_ADS);
                return;
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable() && AdUtils.canLoad(getApplicationContext())) {
                listener.onAdEvent(AdEvent.NOT_AD_AVAILABLE);
                loadAd(activity, listener);
                return;
            }

            listener.onAdEvent(AdEvent.ON_AD_PAUSE_LOAD);

            // No ad is shown while either preference is set, and the caller then gets only
            // ON_AD_PAUSE_LOAD.
            if (!PreferenceUtils.isFlagSet(activity) && !PreferenceUtils.isModeActive(activity)) {

                Log.d("AppOpenAdManager", "Will show ad.");
                log("$OAD Will show ad", 1);
                if (appOpenAd != null) {
                    // Set the callback for when the full screen content is shown, dismissed, and failed to be shown.
                    appOpenAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Clearing the ad and isShowing before reloading lets loadAd's
                                    // guards pass.
                                    appOpenAd = null;
                                    isShowing = false;
                                    listener.onAdEvent(AdEvent.AD_DISMISSED_FULL_SCREEN_CONTENT);
                                    loadAd(activity, listener);
                                    log("$OAD onAdDismissedFullScreenContent=", 1);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Invoke callback then load the next ad.
                                    appOpenAd = null;
                                    isShowing = false;
                                    listener.onAdEvent(AdEvent.AD_FAILED_TO_SHOW_FULL_SCREEN_CONTENT);
                                    loadAd(activity, listener);
                                    log("$OAD onAdFailedToShowFullScreenContent=", 1);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    showTime = (new Date()).getTime();
                                    log("$OAD onAdShowedFullScreenContent=", 1);
                                }
                            });
                    // Set before show so that onActivityStarted for the ad's own activity does not
                    // replace currentActivity.
                    isShowing = true;
                    appOpenAd.show(activity);
                } else {
                    listener.onAdEvent(AdEvent.NOT_AD_AVAILABLE);
                    log("$OAD NOT_AD_AVAILABLE=", 1);
                }
            }


        }
    }
}
