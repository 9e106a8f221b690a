/*
 * Decides when to show a full-screen app-open ad from the Google Mobile Ads SDK. It tracks the
 * current activity through activity callbacks and the app's start through the process lifecycle.
 * On each process start, onStart checks the current activity: on Starter it shows an open ad if
 * the SavedConfig rules allow it and otherwise broadcasts load_banners; on UserInfo it shows a
 * cached ad or prefetches one for back_to_app. The rules combine the config's status, after,
 * even_odd and time fields with an open_counts counter and per-key last-shown seconds kept in the
 * timers preferences. After an open ad ends or fails, load_banners is broadcast, and it is also
 * broadcast if no ad is on screen when the configured timeout runs out.
 */
package net.belbefen.free.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ui.vpn.MyApplication;
import net.belbefen.free.util.DelayedTasks.DelayedTask;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
	/**
	 * Set true on every process start and when UserInfo starts or resumes, and set false when
	 * UserInfo stops.
	 */
	public static boolean isAppForeground = true;
	/**
	 * Set true once UserInfo is destroyed and cleared again on the next process start.
	 */
	public static boolean wasUserInfoClosed;
	/**
	 * True from the ad's shown callback until it is dismissed or fails; any destroyed activity
	 * also clears it.
	 */
	static boolean isShowingAd = false;
	public final MyApplication app;
	private SavedConfig savedConfig;
	private Activity currentActivity;
	private boolean isInitialized;
	/**
	 * Set by showAd from the openapp_v8 id and read by both load paths.
	 */
	private String adUnitId = "";
	AppOpenAd appAd = null;
	boolean isLoadingAd = false;
	/**
	 * Millisecond time at which appAd loaded; the 14400000 ms age checks in loadAd, fetchAd and
	 * showAd measure from here.
	 */
	long lastAdLoadTime = 0L;

	public AppOpenManager(MyApplication myApplication) {
		// From Android P on, WebView data directories can't be shared between processes, so any
		// process other than the main one gets its own suffix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(myApplication.getApplicationContext());
			if (!myApplication.getPackageName().equals(processName)) WebView.setDataDirectorySuffix(processName);
		}
		app = myApplication;
		savedConfig = new SavedConfig(myApplication.getApplicationContext());
		// The ads SDK is set up before this object registers itself for activity callbacks and for
		// process ON_START events.
		initAds();
		myApplication.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	private static String getProcessName(Context context) {
		if (context == null) return null;
		// Scans the running processes for the one whose pid matches this process; returns null if
		// none matches.
		for (ActivityManager.RunningAppProcessInfo processInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
			if (processInfo.pid == android.os.Process.myPid()) return processInfo.processName;
		}
		return null;
	}

	private void initAds() {
		try {
			RequestConfiguration requestConfig = new RequestConfiguration.Builder().build();
			MobileAds.initialize(app.getApplicationContext(), status -> {
			});
			MobileAds.setRequestConfiguration(requestConfig);
			isInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the current time in whole seconds under the given key in timers; isAdAllowed reads it
	 * back for the time interval.
	 */
	static void saveTimestamp(String name, Context context) {
		try {
			long seconds = System.currentTimeMillis() / 1000L;
			SharedPreferences.Editor edit = context.getSharedPreferences("timers", Context.MODE_PRIVATE).edit();
			edit.putLong(name, seconds);
			edit.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs back_to_app status true (a null status counts as off), open_counts of at least after,
	 * isAdAllowed passing, and a running VPN service when show_when_connected is set.
	 */
	private boolean shouldShowBackAd() {
		Boolean enabled = SavedConfig.getBoolean("admob", "back_to_app", "status");
		if (enabled == null || !enabled) return false;
		SharedPreferences preferences = app.getSharedPreferences("timers", Context.MODE_PRIVATE);
		int after = SavedConfig.getInt("admob", "back_to_app", "after");
		if (preferences.getInt("open_counts", 0) < after) return false;
		if (!isAdAllowed("back_to_app", app.getApplicationContext())) return false;
		Boolean showWhenConnected = app.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getBoolean("show_when_connected", false);
		return !showWhenConnected || VpnStatusChecker.isVpnServiceRunning(app.getApplicationContext());
	}

	/**
	 * Any exception, such as a missing config value, yields false. An even_odd of even admits only
	 * even open_counts (0, 2, 4), odd admits only odd ones, and any other value admits both.
	 * Interval example: last shown at 1000 s with time 300 gives 250 at 1250 s, so false, and
	 * passes from 1300 s on; a last-shown of 0 or a time of 0 skips the interval.
	 */
	private boolean isAdAllowed(String key, Context context) {
		try {
			if (!SavedConfig.getBoolean("admob", key, "status")) return false;
			SharedPreferences appPrefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
			SharedPreferences timers = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
			Boolean showWhenConnected = appPrefs.getBoolean("show_when_connected", false);
			if (showWhenConnected && !VpnStatusChecker.isVpnServiceRunning(context)) return false;
			int interval = SavedConfig.getInt("admob", key, "time");
			int openCounts = timers.getInt("open_counts", 0);
			String evenOdd = SavedConfig.getString("admob", key, "even_odd");
			if (evenOdd.equalsIgnoreCase("even")) {
				if (openCounts % 2 != 0) return false;
			} else if (evenOdd.equalsIgnoreCase("odd") && openCounts % 2 == 0) return false;
			if (openCounts < SavedConfig.getInt("admob", key, "after")) return false;
			Long lastShown = timers.getLong(key, 0L);
			if (lastShown == 0L || interval == 0) return true;
			return ((System.currentTimeMillis() / 1000L) - lastShown) >= interval;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Unlike fetchAd, it shows the ad through showAd as soon as it loads. On failure of an open
	 * request it broadcasts load_banners so banners still appear.
	 */
	private void loadAd(final String type) {
		// A loaded ad is reused for up to four hours.
		if (appAd != null && new Date().getTime() - lastAdLoadTime < 14400000) return;
		if (type.equalsIgnoreCase("back_to_app") && !shouldShowBackAd()) return;
		AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
			@Override
			public final void onAdFailedToLoad(LoadAdError loadAdError) {
				isLoadingAd = false;
				if (type.equalsIgnoreCase("open")) sendLoadBroadcast("load_banners");
			}

			@Override
			public final void onAdLoaded(AppOpenAd appOpenAd) {
				appAd = appOpenAd;
				isLoadingAd = false;
				lastAdLoadTime = new Date().getTime();
				showAd(type);
			}
		};
		AppOpenAd.load(app, adUnitId, new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
	}

	/**
	 * Prefetch only: the loaded ad is cached for a later showAd call, and isLoadingAd stops
	 * onStart from starting a second load.
	 */
	public final void fetchAd(final String type) {
		if (appAd != null && new Date().getTime() - lastAdLoadTime < 14400000) return;
		if (type.equalsIgnoreCase("back_to_app") && !shouldShowBackAd()) return;
		isLoadingAd = true;
		AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
			@Override
			public final void onAdFailedToLoad(LoadAdError loadAdError) {
				isLoadingAd = false;
			}

			@Override
			public final void onAdLoaded(AppOpenAd appOpenAd) {
				appAd = appOpenAd;
				isLoadingAd = false;
				lastAdLoadTime = new Date().getTime();
			}
		};
		AppOpenAd.load(app, adUnitId, new AdRequest.Builder().build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
	}

	/**
	 * Handles only open and back; any other type returns false. Open also needs Starter to be the
	 * current activity. Returns true both when the ad is shown and when a load is started instead,
	 * in which case loadAd shows it once it arrives.
	 */
	public final boolean showAd(final String type) {
		String key = "openapp_v8";
		if (type.equalsIgnoreCase("open")) {
			if (!currentActivity.getLocalClassName().equalsIgnoreCase("net.belbefen.free.ui.vpn.Starter")) return false;
			adUnitId = SavedConfig.getString("admob", key, "id");
		} else if (type.equalsIgnoreCase("back")) {
			adUnitId = SavedConfig.getString("admob", key, "id");
			key = "back_to_app";
		} else return false;
		// Key for the shown timestamp: openapp_v8 for open and back_to_app for back.
		final String timestampKey = key;
		if (!isShowingAd && appAd != null && new Date().getTime() - lastAdLoadTime < 14400000) {
			FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
				public final void onAdDismissedFullScreenContent() {
					isShowingAd = false;
					if (type.equalsIgnoreCase("open")) sendLoadBroadcast("load_banners");
					// The used ad is dropped, and a back_to_app ad is prefetched for the next
					// return to the app.
					appAd = null;
					fetchAd("back_to_app");
				}

				public final void onAdShowedFullScreenContent() {
					isShowingAd = true;
					saveTimestamp(timestampKey, app.getApplicationContext());
				}

				public final void onAdFailedToShowFullScreenContent(AdError adError) {
					isShowingAd = false;
					if (type.equalsIgnoreCase("open")) sendLoadBroadcast("load_banners");
				}
			};
			appAd.setFullScreenContentCallback(contentCallback);
			appAd.show(currentActivity);
		} else {
			loadAd(type);
		}
		return true;
	}

	void sendLoadBroadcast(String type) {
		final Intent intent = new Intent("NewAddressFetched");
		intent.putExtra("type", type);
		intent.putExtra("from", "openapp");
		// Sent 600 ms later through a Handler on the calling thread's looper; receivers of
		// NewAddressFetched get type and from=openapp.
		new Handler().postDelayed(() -> LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent), 600);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		isShowingAd = false;
		// Closing UserInfo drops the cached ad, destroys the other ads through AdManager and makes
		// the next start run initAds again.
		if (activity.getLocalClassName().equalsIgnoreCase("net.belbefen.free.ui.vpn.UserInfo")) {
			isInitialized = false;
			wasUserInfoClosed = true;
			appAd = null;
			new AdManager().destroyAds();
		}
		// The reference is cleared only if this activity is the current one, so a newer activity
		// isn't lost.
		if (currentActivity == activity) currentActivity = null;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity.getLocalClassName().equalsIgnoreCase("net.belbefen.free.ui.vpn.UserInfo"))
			isAppForeground = true;
		currentActivity = activity;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (activity.getLocalClassName().equalsIgnoreCase("net.belbefen.free.ui.vpn.UserInfo"))
			isAppForeground = true;
		// Every started or resumed activity becomes the one that ads are shown on.
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity.getLocalClassName().equalsIgnoreCase("net.belbefen.free.ui.vpn.UserInfo"))
			isAppForeground = false;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		isAppForeground = true;
		wasUserInfoClosed = false;
		// Without config no ad rule can be read, so banners are loaded right away.
		if (SavedConfig.config == null) {
			sendLoadBroadcast("load_banners");
			return;
		}
		Log.d("devlog", "VALIDATE");
		try {
			// If currentActivity is null this throws, and the outer catch loads banners.
			String localClassName = currentActivity.getLocalClassName();
			Log.d("devlog", localClassName);
			// Activities other than Starter and UserInfo get nothing further.
			if (localClassName.equalsIgnoreCase("net.belbefen.free.ui.vpn.Starter") || localClassName.equalsIgnoreCase("net.belbefen.free.ui.vpn.UserInfo")) {
				if (!localClassName.equals("net.belbefen.free.ui.vpn.Starter")) {
					// Returning to UserInfo shows the cached ad if there is one; otherwise it
					// starts a prefetch unless one is already running.
					if (localClassName.equals("net.belbefen.free.ui.vpn.UserInfo")) {
						if (!isInitialized) initAds();
						if (appAd == null) {
							if (!isLoadingAd) fetchAd("back_to_app");
							return;
						}
						showAd("back");
						return;
					}
					return;
				}
				if (!isInitialized) initAds();
				try {
					SharedPreferences preferences = app.getSharedPreferences("timers", Context.MODE_PRIVATE);
					int after = SavedConfig.getInt("admob", "openapp_v8", "after");
					int openCounts = preferences.getInt("open_counts", 0);
					Log.d("devlog", "1");
					// For example, after 3 with open_counts 2 skips the ad and loads banners; at
					// open_counts 3 the remaining rules are checked.
					if (openCounts >= after) {
						Log.d("devlog", "2");
						Boolean enabled = SavedConfig.getBoolean("admob", "openapp_v8", "status");
						final int timeout = SavedConfig.getInt("admob", "openapp_v8", "timeout");
						if (isAdAllowed("openapp_v8", app.getApplicationContext()) && enabled) {
							Log.d("devlog", "3:" + timeout);
							showAd("open");
							// After the configured timeout, banners are loaded unless an ad is on
							// screen at that moment.
							new DelayedTask(() -> {
								if (isShowingAd) {
									return;
								}
								sendLoadBroadcast("load_banners");
							}, timeout);
							return;
						}
					}
					sendLoadBroadcast("load_banners");
				} catch (Exception e) {
					sendLoadBroadcast("load_banners");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendLoadBroadcast("load_banners");
		}
	}
}
