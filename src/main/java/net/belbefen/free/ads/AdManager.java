/*
 * Loads, gates, caches and shows Google Mobile Ads interstitials, rewarded formats, native ads and
 * banners for the app's connect, disconnect, exit and home screens. Loaded ads live in static
 * fields. A load method on one instance fills a slot that the static show methods read.
 * Full-screen callbacks clear the slot on dismissal or failure, so the next load call fetches
 * again. Each network load except the smart-connect banner's is first gated by shouldShowAd, which
 * combines per-key "admob" settings from JsonConfig with an open counter and the last-shown times
 * that saveTimestamp writes to the "timers" preferences. The disconnect flow reports completion
 * with a local "connectionState" broadcast of type -150, sent after the ad is dismissed or
 * whenever it cannot be shown.
 */
package net.belbefen.free.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.plus.vpn.free.R;

import net.belbefen.free.util.AppOpenManager;
import net.belbefen.free.util.DelayedTasks;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.VpnStatusChecker;

/**
 * Instances carry only the show-when-connected flag and a config handle. Every ad object is static
 * and shared across instances, so an ad loaded through one instance is visible to the static show
 * methods and to any other instance.
 */
public final class AdManager {
    /**
     * When true, shouldShowAd refuses every ad unless the VPN service is running. It is read once
     * from "app_pref" in the context constructor and stays false with the no-arg constructor.
     */
    private boolean showWhenConnected = false;
    /**
     * The connect, disconnect and exit slots are filled by their load method's onAdLoaded. Their
     * full-screen callbacks set them back to null on dismissal or show failure, so null means the
     * slot needs loading.
     */
    public static InterstitialAd connectInterstitial;
    public static InterstitialAd disconnectInterstitial;
    public static InterstitialAd spareInterstitial;
    public static InterstitialAd exitInterstitial;
    static RewardedAd rewardedAd;
    static RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Native ad for the disconnect dialog, read by populateDisconnectNative. It is destroyed and
     * nulled when its video ends, so the next dialog loads a fresh one.
     */
    static NativeAd disconnectNativeAd;
    /**
     * Filled by loadNativeAd's callback and read by populateHomeNative. A newer load destroys the
     * previous ad before replacing it.
     */
    private static NativeAd homeNativeAd;
    private static NativeAd pendingNativeAd;
    static AdView bannerAdView;
    private static AdView smartConnectBanner;
    private static AdView secondaryBanner;
    /**
     * Last loader built by loadNativeAd. showHomeNativeAd uses it to tell whether a home native
     * request is still in flight.
     */
    private static AdLoader adLoader;
    private JsonConfig helper;

    /**
     * Leaves showWhenConnected false and helper null, so gating ignores the VPN state.
     */
    public AdManager(){

    }
    /**
     * The preference is read only here, so later changes to "show_when_connected" take effect only
     * for new instances.
     */
    public AdManager(Context context) {
        helper = new JsonConfig();
        showWhenConnected = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getBoolean("show_when_connected", false);
    }

    /**
     * Looks up admob.<key>.id in the JSON config. Any failure is logged and yields null.
     * loadBanner and loadSmartConnectBanner check for null, while the other loaders pass the value
     * straight to the SDK.
     */
    private String getAdUnitId(String key){
        try {
            return JsonConfig.getNestedString("admob", key, "id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Releases the smart-connect banner and nulls it. A second call does nothing because the field
     * is already null.
     */
    public static void destroySmartBanner() {
        if (smartConnectBanner == null) return;
        smartConnectBanner.destroy();
        smartConnectBanner = null;
    }

    /**
     * Shows the connect interstitial only while the app is in the foreground. If none is loaded
     * yet, it checks once more after 2000 ms. The Handler binds to the calling thread's Looper, so
     * this must run on a Looper thread such as the main thread.
     */
    public static void showConnectInterstitial(Activity activity) {
        try {
            if (connectInterstitial != null) {
                // A loaded ad is kept, not shown, while the app is in the background, so a later
                // call can still show it.
                if (AppOpenManager.isAppForeground) connectInterstitial.show(activity);
            } else {
                new Handler().postDelayed(() -> {
                    if(connectInterstitial != null && AppOpenManager.isAppForeground) connectInterstitial.show(activity);
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends in one of two ways. Either the disconnect interstitial is shown, and the callbacks set
     * in loadDisconnectAd send the broadcast after it closes or fails. Or the "connectionState"
     * broadcast (type -150 with disconnect_arg) is sent here, so the disconnect continues without
     * an ad.
     */
    public static void showDisconnectAd(Activity activity, int disconnect_arg) {
        try {
            if (disconnectInterstitial != null) {
                if(AppOpenManager.isAppForeground) disconnectInterstitial.show(activity);
                else {
                    Intent intent1 = new Intent("connectionState");
                    intent1.putExtra("type", -150);
                    intent1.putExtra("disconnect_arg", disconnect_arg);
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent1);
                }
            }
            else {
                // No ad yet: waits 1000 ms for a load that may be in progress, then shows it or
                // falls back to the broadcast.
                new Handler().postDelayed(() -> {
                    try {
                        if(disconnectInterstitial != null && AppOpenManager.isAppForeground) {
                            disconnectInterstitial.show(activity);
                        }
                        else {
                            Intent intent1 = new Intent("connectionState");
                            intent1.putExtra("type", -150);
                            intent1.putExtra("disconnect_arg", disconnect_arg);
                            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent1);
                        }
                    } catch (Exception e) {
                        Intent intent1 = new Intent("connectionState");
                        intent1.putExtra("type", -150);
                        intent1.putExtra("disconnect_arg", disconnect_arg);
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent1);
                        e.printStackTrace();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            Intent intent1 = new Intent("connectionState");
            intent1.putExtra("type", -150);
            intent1.putExtra("disconnect_arg", disconnect_arg);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent1);
            e.printStackTrace();
        }
    }

    /**
     * Inflates the disconnect native layout into the place_holder frame of contentView, binds
     * disconnectNativeAd's assets and re-enables the confirm button. It expects disconnectNativeAd
     * to be set. If it is null or a view is missing, the catch only hides the progress bar and
     * enables the button, and no ad is shown.
     */
    private void populateDisconnectNative(ProgressBar progressBar, View contentView, Context context) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout frameLayout = contentView.findViewById(R.id.place_holder);
            NativeAdView adView = (NativeAdView) layoutInflater.inflate(R.layout.ad_disconnect_native, null);
            MediaView mediaView = adView.findViewById(R.id.ad_media_disconnect);
            // Caps the media height at 175 dp converted to pixels: at density 2.0, 175 × 2.0 + 0.5
            // = 350.5, truncated to 350 px. Image children keep their aspect ratio under that
            // maximum. Other children, such as the video player, get that fixed height.
            mediaView.setOnHierarchyChangeListener(new MediaView.OnHierarchyChangeListener(){
                @Override
                public void onChildViewAdded(View parent, View child) {
                    int dpValue = 175;
                    float d = context.getResources().getDisplayMetrics().density;
                    int margin = (int)(dpValue * d + 0.5f);
                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true);
                        imageView.setMaxHeight(margin);
                    }
                    else {
                        ViewGroup.LayoutParams childParams;
                        childParams = child.getLayoutParams();
                        childParams.height = margin;
                        child.setLayoutParams(childParams);
                    }
                }
                @Override
                public void onChildViewRemoved(View parent, View child) {}
            });
            // The media view is registered with the NativeAdView first because it is read back
            // through getMediaView when the media content is set.
            adView.setMediaView(mediaView);
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline_disconnect));
            // Set the media view.
            adView.getMediaView().setMediaContent(disconnectNativeAd.getMediaContent());

            // Set other ad assets.
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action_disconnect));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon_disconnect));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser_disconnect));
            ((TextView) adView.getHeadlineView()).setText(disconnectNativeAd.getHeadline());

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            if (disconnectNativeAd.getCallToAction() == null) {
                // INVISIBLE keeps the button's space in the layout. A missing icon below uses GONE
                // and frees its space.
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(disconnectNativeAd.getCallToAction());
            }

            if (disconnectNativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        disconnectNativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (disconnectNativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(disconnectNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            mediaView.setVisibility(View.VISIBLE);

            // Bind the native ad to the populated view.
            adView.setNativeAd(disconnectNativeAd);

            // Get the video controller for the ad.
            VideoController mVideoController = disconnectNativeAd.getMediaContent().getVideoController();

            // Only video ads get this callback. Because the shared ad is nulled at video end, the
            // next loadDisconnectNative requests a new ad instead of reusing this one.
            if (mVideoController.hasVideoContent()) {
                // Destroys the disconnect native ad from the video lifecycle callback.
                mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        // Guards against the ad having already been released and nulled, for
                        // example by destroyAds.
                        if(disconnectNativeAd == null) return;
                        disconnectNativeAd.destroy();
                        disconnectNativeAd = null;
                        super.onVideoEnd();
                    }

                });
            }

            // Clearing first keeps a single ad view in the frame when the dialog is populated
            // again.
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
            // Records the show time under the same key that shouldShowAd reads for the "time" gap.
            saveTimestamp("disconnect_native", context);
            progressBar.setVisibility(View.GONE);

            // Enables the button as soon as the ad is displayed, possibly before the skip
            // countdown in loadDisconnectNative finishes.
            Button btnConfirm = contentView.findViewById(R.id.disconnect_confirm);
            btnConfirm.setEnabled(true);
            btnConfirm.setActivated(true);

        } catch (Exception  e) {
            progressBar.setVisibility(View.GONE);

            Button btnConfirm = contentView.findViewById(R.id.disconnect_confirm);
            btnConfirm.setEnabled(true);
            btnConfirm.setActivated(true);
        }
    }

    /**
     * Stores the current Unix time in seconds (milliseconds / 1000) under key in the "timers"
     * preferences, which shouldShowAd compares with the configured "time" interval. apply() writes
     * in the background, and errors are only logged.
     */
    static void saveTimestamp(String key, Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, now);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the exit interstitial when the app is in the foreground. A loaded ad while in the
     * background gets one retry after 2500 ms. A missing ad gets one retry after 3500 ms, giving a
     * pending load time. Nothing is tried after that single retry. new Handler() needs a Looper
     * thread.
     */
    public static void showExitAd(Activity activity) {
        try {
            if (exitInterstitial != null) {
                if(AppOpenManager.isAppForeground) exitInterstitial.show(activity);
                else {
                    new Handler().postDelayed(() -> {
                        if(exitInterstitial != null && AppOpenManager.isAppForeground) exitInterstitial.show(activity);
                    }, 2500);
                }
            }
            else {
                new Handler().postDelayed(() -> {
                    if(exitInterstitial != null && AppOpenManager.isAppForeground) exitInterstitial.show(activity);
                }, 3500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the home native view into fl_adplaceholder the same way as the disconnect version but
     * without exception handling, so failures propagate to the caller. Returns quietly when no ad
     * or context is available. Unlike the disconnect ad, the home ad is kept after its video ends.
     */
    private void populateHomeNative(View view, Context context) {
        if(homeNativeAd == null) return;
        if(context == null) return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout adContainer = view.findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.ad_home_native, null);
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        // Same 175 dp media height cap as in populateDisconnectNative.
        mediaView.setOnHierarchyChangeListener(new MediaView.OnHierarchyChangeListener(){
            @Override
            public void onChildViewAdded(View parent, View child) {
                int dpValue = 175;
                float d = context.getResources().getDisplayMetrics().density;
                int margin = (int)(dpValue * d + 0.5f);
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setAdjustViewBounds(true);
                    imageView.setMaxHeight(margin);
                }
                else{
                    ViewGroup.LayoutParams childParams;
                    childParams = child.getLayoutParams();
                    childParams.height = margin;
                    child.setLayoutParams(childParams);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {}
        });
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(homeNativeAd.getHeadline());
        adView.getMediaView().setMediaContent(homeNativeAd.getMediaContent());

        if (homeNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(homeNativeAd.getCallToAction());
        }

        if (homeNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(homeNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (homeNativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(homeNativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(homeNativeAd);

        VideoController mVideoController = homeNativeAd.getMediaContent().getVideoController();

        if (mVideoController.hasVideoContent()) {
            mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
                }
            });
        }

        // Replaces any previous ad view, so repeated calls from showHomeNativeAd's retries leave
        // one ad in the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The "native" timestamp gates the next loadNativeAd through shouldShowAd.
        saveTimestamp("native", context);
    }

    /**
     * Decides whether an ad for key may load. It checks in order: config status, a running VPN
     * when showWhenConnected is set, the parity of "open_counts" against even_odd, the minimum
     * count in "after", and the seconds since the last saveTimestamp against "time". Any exception
     * along the way yields false.
     */
    private boolean shouldShowAd(String key, Context context){
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            if (!JsonConfig.getNestedBoolean("admob", key, "status")) return false;
            if (showWhenConnected) {
                VpnStatusChecker vpnStatusChecker = new VpnStatusChecker();
                if(!vpnStatusChecker.isVpnServiceRunning(context)) return false;
            }
            // Example: even_odd "odd", after 3 and open_counts 4 gives 4 % 2 == 0, so false. With
            // open_counts 5 the parity passes, and 5 >= 3 moves on to the time check. Values other
            // than "even" or "odd" skip the parity test.
            int openCounts = sharedPreferences.getInt("open_counts", 0);
            String evenOdd = JsonConfig.getNestedString("admob", key, "even_odd");

            if(evenOdd.equalsIgnoreCase("even")){
                if((openCounts % 2) != 0) return false;
            }
            else if (evenOdd.equalsIgnoreCase("odd")){
                if(openCounts % 2 == 0) return false;
            }
            if (openCounts < JsonConfig.getNestedInt("admob", key, "after")) return false;
            int time = JsonConfig.getNestedInt("admob", key, "time");
            Long lastShown = sharedPreferences.getLong(key, 0);
            // A key never timestamped (0) or a time of 0 disables the interval. Otherwise, with
            // time 600, lastShown 1000 and now 1500, 500 < 600 gives false; at now 1600 it gives
            // true.
            if(lastShown == 0 || time == 0) return true;
            else {
                long now = System.currentTimeMillis() / 1000;
                return now - lastShown >= time;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Shows the home native ad in view, waiting if necessary for a request that loadNativeAd
     * started. A null adLoader means no load was started or destroyAds ran, and the method returns
     * at once.
     */
    public final void showHomeNativeAd(Activity activity, View view) {
        Context context = activity.getApplicationContext();
        try {
            if (activity.getApplicationContext() == null) return;
            if(adLoader == null) return;

            // While the loader is still busy, retry populating after increasing delays.
            if(adLoader.isLoading()) {
                if(context == null) return;
                new DelayedTasks.DelayedTask(() -> {
                    if(homeNativeAd != null)  {
                        populateHomeNative(view, context);
                        return;
                    }
                    new DelayedTasks.DelayedTask(() -> {
                        if(context == null) return;
                        if (homeNativeAd != null) populateHomeNative(view, context);
                        else new DelayedTasks.DelayedTask(() -> {
                            if(context == null) return;
                            if (homeNativeAd != null) populateHomeNative(view, context);
                        }, 3000L);
                    }, 1500L);
                }, 1500L);
            }
            // Reached even when retries were scheduled. An ad from an earlier load is shown at
            // once and may be rebound by a later retry.
            if(homeNativeAd == null) return;
            populateHomeNative(view, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the disconnect dialog. The confirm button stays disabled until the skip countdown
     * ends, an ad is shown, or loading fails. A cached disconnectNativeAd is shown without a new
     * request. Otherwise a loader is built, and the ad is shown from its callback.
     */
    public final void loadDisconnectNative(View contentView, Context context) {
        ProgressBar progressBar = contentView.findViewById(R.id.progressBar3);
        Button disconnectButton = contentView.findViewById(R.id.disconnect_confirm);
        disconnectButton.setActivated(false);
        disconnectButton.setEnabled(false);

        try {
            // The countdown runs skip seconds at one tick per second; skip 5 gives a 5000 ms
            // timer. Its finish re-enables the button and hides the progress bar, so the dialog
            // does not stay locked when no ad loads. A failure reading skip reaches the outer
            // catch, which also enables the button.
            int skipDuration = JsonConfig.getNestedInt("admob", "disconnect_native", "skip");
            int[] count = {skipDuration};
            new CountDownTimer(skipDuration * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        count[0]--;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        disconnectButton.setEnabled(true);
                        disconnectButton.setActivated(true);
                        progressBar.setVisibility(View.GONE);

                    } catch (Exception e) {
                        disconnectButton.setEnabled(true);
                        disconnectButton.setActivated(true);
                        progressBar.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
            }.start();

            Boolean enabled = JsonConfig
                    .getNestedBoolean("admob", "disconnect_native", "status");
            String adID = getAdUnitId("disconnect_native");
            // The builder is created before the gate check, but nothing is requested unless both
            // the gate and the status pass.
            AdLoader.Builder builder = new AdLoader.Builder(context, adID);
            // When gated out, the method returns with the button still disabled, and only the
            // countdown enables it.
            if(!shouldShowAd("disconnect_native", context) || !enabled) return;
            if(disconnectNativeAd == null) {
                    builder.forNativeAd(ad -> {
                        // An ad arriving after wasUserInfoClosed is set is destroyed rather than
                        // shown.
                        if (AppOpenManager.wasUserInfoClosed) {
                            ad.destroy();
                            return;
                        }
                        // Destroys any ad stored meanwhile before replacing it, so its resources
                        // are released.
                        if(disconnectNativeAd != null) disconnectNativeAd.destroy();
                        disconnectNativeAd = ad;
                        populateDisconnectNative(progressBar, contentView, context);
                    });
                    // Video ads start muted.
                    VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
                    videoOptionsBuilder.setStartMuted(true);
                    VideoOptions videoOptions = videoOptionsBuilder.build();
                NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
                adOptionsBuilder.setVideoOptions(videoOptions);
                builder.withNativeAdOptions(adOptionsBuilder.build());
            } else {
                // A cached ad, such as one kept from an earlier dialog whose video did not end, is
                // reused without a new request.
                populateDisconnectNative(progressBar, contentView, context);
                return;
            }

            builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load re-enables the button at once. The progress bar stays until
                    // the countdown hides it.
                    disconnectButton.setEnabled(true);
                    disconnectButton.setActivated(true);
                }

                @Override
                public void onAdLoaded() {
                super.onAdLoaded();
                }
            }).build().loadAd(new AdRequest.Builder().build());
       } catch (Exception e) {
            disconnectButton.setEnabled(true);
            disconnectButton.setActivated(true);
            progressBar.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    /**
     * Creates a new smart-connect banner and attaches it to the Ads LinearLayout in view. Only the
     * config status is checked, not shouldShowAd. Returns true once the UI work is queued, before
     * the banner is attached or loaded.
     */
    public final boolean loadSmartConnectBanner(Activity activity, Context context, View view) {
        try {
            if (!JsonConfig.getNestedBoolean("admob", "smart_connect_banner", "status")) return false;
            String adID = getAdUnitId("smart_connect_banner");
            if (adID == null) return false;
            smartConnectBanner = new AdView(context);
            smartConnectBanner.setAdUnitId(adID);
            smartConnectBanner.setAdSize(AdSize.BANNER);

            // View work is posted to the UI thread. The banner is detached from any previous
            // parent first because a view can have only one parent.
            activity.runOnUiThread(() -> {
                smartConnectBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                smartConnectBanner.loadAd(new AdRequest.Builder().build());
                if (smartConnectBanner.getParent() != null) ((ViewGroup) smartConnectBanner.getParent()).removeView(smartConnectBanner);
                LinearLayout bannerContainer = view.findViewById(R.id.Ads);
                bannerContainer.addView(smartConnectBanner);
            });
            return true;

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }
    /**
     * Starts loading the connect interstitial. Returns false when one is already held or the gate
     * refuses. Returns true when a request was sent, not when it loaded; the result arrives later
     * in connectInterstitial.
     */
    public final boolean loadConnectTimeAd(Context context) {
        try {
            if(connectInterstitial != null) return false;
            if(!shouldShowAd("connect_time", context)) return false;
            String key = "connect_time";
            InterstitialAd.load(context, getAdUnitId(key), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    connectInterstitial = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    connectInterstitial = interstitialAd;
                    connectInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing on dismissal lets the next loadConnectTimeAd fetch a new
                            // ad, because an interstitial is shown only once.
                            connectInterstitial = null;
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The "connect_time" gap is measured from when the ad appears.
                            saveTimestamp(key, context);
                        }
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            connectInterstitial = null;
                        }
                    });
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts loading the disconnect interstitial. Its callbacks send the "connectionState"
     * broadcast (type -150) after dismissal or a failed show. Unlike loadConnectTimeAd, an ad
     * already held returns true. The callbacks broadcast the disconnect_arg captured by this load,
     * even if showDisconnectAd is later called with another value.
     */
    public final boolean loadDisconnectAd(Context context, int disconnect_arg) {
        try {
            if(disconnectInterstitial != null) return true;
            if(!shouldShowAd("disconnect", context)) return false;
            String key = "disconnect";
            InterstitialAd.load(context, getAdUnitId(key), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    disconnectInterstitial = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    disconnectInterstitial = interstitialAd;
                    Log.d("tarvel", "LOADED DISCONNECT");
                    disconnectInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            disconnectInterstitial = null;
                            Intent intent1 = new Intent("connectionState");
                            intent1.putExtra("type", -150);
                            intent1.putExtra("disconnect_arg", disconnect_arg);
                            // Uses the context passed to this load, not the activity given to
                            // showDisconnectAd.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("tarvel", "SHOWED DISCONNECT SHOW");
                            saveTimestamp(key, context);
                        }
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            disconnectInterstitial = null;
                            Intent intent1 = new Intent("connectionState");
                            intent1.putExtra("type", -150);
                            intent1.putExtra("disconnect_arg", disconnect_arg);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                            Log.d("tarvel", "FAILED DISCONNECT SHOW");
                        }
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });

                }
            });
            return true;
        } catch (Exception e) {
            // A failure while starting the load broadcasts at once, so the disconnect continues.
            Intent intent1 = new Intent("connectionState");
            intent1.putExtra("type", -150);
            intent1.putExtra("disconnect_arg", disconnect_arg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

        }
        return false;
    }

    /**
     * Releases held native ads and banners and drops them, and clears the loader and the connect
     * and disconnect interstitials. Other static ad references are left as they are.
     */
    public final void destroyAds() {
        try {
            if (homeNativeAd != null) homeNativeAd.destroy();
            if (pendingNativeAd != null) pendingNativeAd.destroy();
            if (disconnectNativeAd != null) disconnectNativeAd.destroy();
            homeNativeAd = null;
            pendingNativeAd = null;
            disconnectNativeAd = null;

            if (bannerAdView != null) bannerAdView.destroy();
            if (smartConnectBanner != null) smartConnectBanner.destroy();
            if (secondaryBanner != null) secondaryBanner.destroy();
            bannerAdView = null;
            smartConnectBanner = null;
            secondaryBanner = null;

            // With the loader gone, showHomeNativeAd returns early until loadNativeAd runs again.
            adLoader = null;
            helper = null;
            connectInterstitial = null;
            disconnectInterstitial = null;


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Follows the same pattern as loadConnectTimeAd for the exit interstitial, gated and
     * timestamped under "exit_connect_time".
     */
    public final boolean loadExitAd(Context context) {
        try {
            if(exitInterstitial != null) return false;
            if(!shouldShowAd("exit_connect_time", context)) return false;
            String key = "exit_connect_time";
            InterstitialAd.load(context, getAdUnitId(key), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    exitInterstitial = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    exitInterstitial = interstitialAd;
                    exitInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            exitInterstitial = null;
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            saveTimestamp(key, context);
                        }
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            exitInterstitial = null;
                        }
                    });
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Shows the held rewarded interstitial and does nothing when none is loaded. The field is
     * cleared by the callbacks set in loadRewardedInterstitial, not here.
     */
    public final void showRewardedInterstitial(Activity activity) {
        try {
            if (rewardedInterstitialAd ==null) return;
            // On reward, a toast is shown and "rewardInAd" is timestamped, restarting its gap.
            rewardedInterstitialAd.show(activity, reward -> {
                Toast.makeText(activity.getApplicationContext(),
                        "Up to 48 hours, you will enjoy unlimited speed and no restrictions!", Toast.LENGTH_SHORT).show();
                saveTimestamp("rewardInAd", activity.getApplicationContext());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a rewarded interstitial if none is held and, once loaded, sends an "ads" broadcast
     * with type "show_reward". Returns true whenever the gate passes, including when an ad is
     * already held and no request is made.
     */
    public final boolean loadRewardedInterstitial(Context context) {
        try {
            if(!shouldShowAd("rewardInAd", context)) return false;
            String adID = getAdUnitId("rewardInAd");
            if(rewardedInterstitialAd == null) {
                RewardedInterstitialAd.load(context, adID, new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("NORVAK", "LOADING REWARD:fail" + loadAdError.toString());
                        rewardedInterstitialAd = null;
                    }
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd interstitialAd) {
                        rewardedInterstitialAd = interstitialAd;

                        rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                rewardedInterstitialAd = null;
                                // Timestamped on both show and dismissal, so the "time" gap counts
                                // from when the user closes the ad.
                                saveTimestamp("rewardInAd", context);
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                saveTimestamp("rewardInAd", context);
                            }
                            @Override
                            public void onAdClicked() {
                            super.onAdClicked();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                rewardedInterstitialAd = null;
                            }
                        });

                        Intent intent = new Intent("ads");
                        intent.putExtra("type", "show_reward");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads a new rewarded ad on every call and shows it on activity as soon as it loads, so
     * nothing is cached for later. Returns true when the request was sent and false when gated.
     * There is no exception handling here beyond what shouldShowAd and getAdUnitId catch.
     */
    public final boolean showRewardedAd(Activity activity) {
        if(!shouldShowAd("reward_ad", activity.getApplicationContext())) return false;
        String adID = getAdUnitId("reward_ad");
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(activity.getApplicationContext(), adID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("OK", adError.toString());
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("NORVAK", "Ad dismissed fullscreen content.");
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("NORVAK", "Ad showed fullscreen content.");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.d("NORVAK", "Ad was clicked.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e("NORVAK", "Ad failed to show fullscreen content.");
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d("NORVAK", "Ad recorded an impression.");
                    }
                });
                // The field was assigned on the line above, so this branch is taken whenever the
                // loaded ad is non-null.
                if (rewardedAd != null) {
                    rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            Log.d("NORVAK", "The user earned the reward.");
                            rewardItem.getAmount();
                            rewardItem.getType();
                        }
                    });
                } else {
                    Log.d("NORVAK", "The rewarded ad wasn't ready yet.");
                }

                Log.d("OK", "Ad was loaded.");
            }
        });
        return true;
    }

    /**
     * Creates a fresh banner on every call and replaces the static reference after releasing the
     * previous banner. It returns true once loading starts.
     */
    public final boolean loadBanner(Context context) {
        try {
            if(!shouldShowAd("banner", context)) return false;
            String adID = getAdUnitId("banner");
            if (adID == null) return false;
            if (bannerAdView != null) bannerAdView.destroy();
            bannerAdView = new AdView(context);
            bannerAdView.setAdUnitId(adID);
            // Sized LARGE_BANNER and set to fill its parent, but only created and loaded here.
            // This method does not attach it to any layout.
            bannerAdView.setAdSize(AdSize.LARGE_BANNER);
            bannerAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }
            });
            bannerAdView.loadAd(new AdRequest.Builder().build());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a home native ad request and keeps its loader in adLoader, which showHomeNativeAd
     * polls through isLoading. The loaded ad goes to homeNativeAd. Any exception returns false.
     */
    public final boolean loadNativeAd(Context context) {
        try {
            if(!shouldShowAd("native", context)) return false;
            String adID = getAdUnitId("native");

            AdLoader.Builder builder = new AdLoader.Builder(context, adID);
            builder.forNativeAd(ad -> {
                // Ads arriving after wasUserInfoClosed is set are destroyed instead of stored.
                if(AppOpenManager.wasUserInfoClosed) {
                    ad.destroy();
                    return;
                }
                if (homeNativeAd != null) homeNativeAd.destroy();
                homeNativeAd = ad;
            });
            VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
            videoOptionsBuilder.setStartMuted(true);
            VideoOptions videoOptions = videoOptionsBuilder.build();
            NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
            adOptionsBuilder.setVideoOptions(videoOptions);
            // An unknown aspect ratio accepts media of any shape, and the 175 dp cap in
            // populateHomeNative limits its height.
            adOptionsBuilder.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_UNKNOWN);
            builder.withNativeAdOptions(adOptionsBuilder.build());
            // Create ad loader.
            adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());

            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
