/*
 * Robolectric tests of the ad and report flows. Each test resets the app through AppHost.prepare
 * and starts home through Starter against the local config server. It then checks ad views, the
 * times written to the "timers" preferences when ads show, toasts, log lines, and the report lines
 * AppHost reads from the server's output. Helpers move the process lifecycle by hand, mark the VPN
 * service as running, and send the engine's connection-state broadcast.
 */
package net.belbefen.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;
import com.plus.vpn.free.R;
import com.v2ray.ang.service.V2RayVpnService;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ads.AdManager2;
import net.belbefen.free.ui.vpn.Starter;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.MessageService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The UserInfo a test ends on. end() destroys it, so its receivers do not react during the
     * next test.
     */
    private UserInfo home;

    @After
    public void end() throws Exception {
        if (home != null) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
    }


    /**
     * Casts the process Lifecycle to LifecycleRegistry so a test can send ON_STOP (app goes to the
     * background) and ON_START (app comes back) itself.
     */
    static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    /**
     * REPORTS is filled by AppHost's reader thread, so it is read under the same lock. The prefix
     * includes the trailing comma, so reported("install") matches "report: request=install, ..."
     * but reported("inst") does not.
     */
    static boolean reported(String request) {
        synchronized (AppHost.REPORTS) {
            return AppHost.REPORTS.stream().anyMatch(line -> line.startsWith("report: request=" + request + ","));
        }
    }

    /**
     * Cleared under the lock because the reader thread may be appending at the same moment.
     */
    static void clearReports() {
        synchronized (AppHost.REPORTS) {
            AppHost.REPORTS.clear();
        }
    }

    /** The VPN engine's state broadcast once the tunnel is up. */
    private void connected() throws Exception {
        // Type 0 with state "CONNECTED" is what the app receives once the tunnel is up. Delivery
        // is posted to the main looper, so the looper is idled before returning.
        Intent state = new Intent("connectionState").putExtra("type", 0).putExtra("state", "CONNECTED");
        LocalBroadcastManager.getInstance(home).sendBroadcast(state);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the running-service list of ActivityManager is set; no network is added.
     */
    static void vpnRuns(Application app) {
        ActivityManager.RunningServiceInfo vpn = new ActivityManager.RunningServiceInfo();
        vpn.service = new ComponentName(app, V2RayVpnService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(vpn));
    }

    /** The user closes the app and opens it again from the launcher; Starter is about to open home. */
    private static Starter reopen(UserInfo first) throws Exception {
        // Destroying the first home and sending ON_STOP act as the user leaving. ON_START is sent
        // only after the config is parsed, so the second start has the ad rules when the app comes
        // back.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
        process(Lifecycle.Event.ON_STOP);
        Starter starter = Robolectric.buildActivity(Starter.class).setup().get();
        AppHost.until(() -> JsonConfig.root != null);
        process(Lifecycle.Event.ON_START);
        // Waits until Starter has started UserInfo, which needs both the config and
        // "load_banners".
        AppHost.until(() -> shadowOf(starter).peekNextStartedActivity() != null);
        return starter;
    }

    @Test
    public void appOpenAdShowsOnALaterStartAndBackToAppOnReturn() throws Exception {
        Application app = AppHost.prepare();
        SharedPreferences timers = app.getSharedPreferences("timers", 0);
        UserInfo first = AppHost.startHome();
        // On the first start no app-open time has been stored yet.
        assertEquals(0, timers.getLong("openapp_v8", 0));
        Starter starter = reopen(first);
        // Two Starter starts raise open_counts to 2, and openapp_v8 now holds a time, so the
        // app-open ad was shown on the second start.
        assertEquals(2, timers.getInt("open_counts", 0));
        assertTrue(timers.getLong("openapp_v8", 0) > 0);
        home = Robolectric.buildActivity(UserInfo.class, shadowOf(starter).getNextStartedActivity()).setup().get();
        assertEquals(0, timers.getLong("back_to_app", 0));
        // the user stays on home a moment, then leaves and comes back
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        process(Lifecycle.Event.ON_STOP);
        process(Lifecycle.Event.ON_START);
        ShadowLooper.idleMainLooper();
        assertTrue(timers.getLong("back_to_app", 0) > 0);
    }

    @Test
    public void homeShowsTheBannerAndTheNativeAd() throws Exception {
        Application app = AppHost.prepare();
        home = AppHost.startHome();
        // With home_banner off in the served config, the house banner stays hidden and the Ads
        // container holds an AdView.
        assertEquals(View.GONE, home.findViewById(R.id.connected_banner).getVisibility());
        assertTrue(((ViewGroup) home.findViewById(R.id.Ads)).getChildAt(0) instanceof AdView);
        ViewGroup nativeAd = home.findViewById(R.id.fl_adplaceholder);
        assertEquals("unit-native", ((TextView) nativeAd.findViewById(R.id.ad_headline)).getText().toString());
        // "native" holds the time the native ad was shown.
        assertTrue(app.getSharedPreferences("timers", 0).getLong("native", 0) > 0);
    }

    @Test
    public void aReopenedHomeBindsNoAdReleasedWithTheClosedOne() throws Exception {
        AppHost.prepare();
        Starter starter = reopen(AppHost.startHome());
        home = Robolectric.buildActivity(UserInfo.class, shadowOf(starter).getNextStartedActivity()).setup().get();
        ViewGroup nativeAd = home.findViewById(R.id.fl_adplaceholder);
        // Right after the reopen the placeholder is empty, because the native ad of the destroyed
        // home is not bound here. A new one fills it within two seconds of looper time.
        assertEquals(0, nativeAd.getChildCount());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, nativeAd.getChildCount());
    }

    @Test
    public void homeShowsTheHouseBannerWhenItIsOn() throws Exception {
        Application app = AppHost.prepare();
        // Turns home_banner on in the served file before the app starts. serve throws if the text
        // is not found.
        AppHost.serve("\"home_banner\": {\"status\": false", "\"home_banner\": {\"status\": true");
        home = AppHost.startHome();
        View banner = home.findViewById(R.id.connected_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The house banner replaces the AdView, so Ads has no children.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.Ads)).getChildCount());
        assertEquals("Our other app", ((TextView) banner.findViewById(R.id.text1)).getText().toString());
        assertEquals("Light and free", ((TextView) banner.findViewById(R.id.text2)).getText().toString());
        TextView button = banner.findViewById(R.id.button);
        assertEquals("Get it", button.getText().toString());
        // The click opens the banner's link from the config as a view intent and records a time
        // under "home_banner".
        button.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AppHost.server() + "/home", open.getDataString());
        assertTrue(app.getSharedPreferences("timers", 0).getLong("home_banner", 0) > 0);
    }

    @Test
    public void connectShowsTheInterstitialAndTheConnectedScreenTheRewardAd() throws Exception {
        Application app = AppHost.prepare();
        home = AppHost.startHome();
        connected();
        assertTrue(app.getSharedPreferences("timers", 0).getLong("connect_time", 0) > 0);
        // Waits for the reward button on the connected screen, since that screen comes up only
        // after the state broadcast.
        AppHost.until(() -> home.findViewById(R.id.rwrd_btn) != null && home.findViewById(R.id.rwrd_btn).isShown());
        home.findViewById(R.id.rwrd_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The reward callback's log line under tag "NORVAK" proves the reward was granted.
        assertTrue(ShadowLog.getLogsForTag("NORVAK").stream().anyMatch(log -> log.msg.equals("The user earned the reward.")));
    }

    @Test
    public void rewardedInterstitialLoadedAtStartIsShownByHomeWithItsToast() throws Exception {
        Application app = AppHost.prepare();
        home = AppHost.startHome();
        // The rewarded interstitial loaded during Starter's openHome is shown by home together
        // with this toast.
        assertEquals("Up to 48 hours, you will enjoy unlimited speed and no restrictions!", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("timers", 0).getLong("rewardInAd", 0) > 0);
        // the one shown is used up: the next load announces itself and home shows it
        assertTrue(new AdManager(app).loadRewardedInterstitial(app));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void adRulesGateEachAd() throws Exception {
        Application app = AppHost.prepare();
        home = AppHost.startHome();
        JSONObject banner = JsonConfig.root.getJSONObject("admob").getJSONObject("banner");
        SharedPreferences timers = app.getSharedPreferences("timers", 0);
        assertTrue(AdManager2.shouldShowAd("banner", app, null));
        banner.put("status", false);
        assertFalse(AdManager2.shouldShowAd("banner", app, null));
        banner.put("status", true).put("even_odd", "even");
        assertFalse(AdManager2.shouldShowAd("banner", app, null));
        banner.put("even_odd", "odd");
        assertTrue(AdManager2.shouldShowAd("banner", app, null));
        banner.put("after", 2);
        assertFalse(AdManager2.shouldShowAd("banner", app, null));
        banner.put("after", 1).put("time", 600);
        // Times are seconds since the epoch, the same unit the "banner" timer uses.
        timers.edit().putLong("banner", System.currentTimeMillis() / 1000 - 590).commit();
        assertFalse(AdManager2.shouldShowAd("banner", app, null));
        timers.edit().putLong("banner", System.currentTimeMillis() / 1000 - 600).commit();
        assertTrue(AdManager2.shouldShowAd("banner", app, null));
        // With show_when_connected set, loadBanner returns false until the VPN service is listed
        // as running.
        app.getSharedPreferences("app_pref", 0).edit().putBoolean("show_when_connected", true).commit();
        assertFalse(new AdManager(app).loadBanner(app));
        vpnRuns(app);
        assertTrue(new AdManager(app).loadBanner(app));
    }

    @Test
    public void reportsArePostedToTheReportServer() throws Exception {
        AppHost.prepare();
        clearReports();
        home = AppHost.startHome();
        // Reports arrive through another process and a reader thread, so the test polls. install
        // and app_opened follow the first start; connected follows the state broadcast.
        AppHost.until(() -> reported("install") && reported("app_opened"));
        assertTrue(reported("install") && reported("app_opened"));
        connected();
        AppHost.until(() -> reported("connected"));
        assertTrue(reported("connected"));
    }

    @Test
    public void nothingIsReportedWithoutAReportAddress() throws Exception {
        AppHost.prepare();
        // Removing the report address line from the served config leaves the app with nowhere to
        // post reports.
        AppHost.serve("\"report_server_address\": \"http://SERVER/report\",", "");
        clearReports();
        home = AppHost.startHome();
        JsonConfig.root.getJSONObject("popup").put("disconnect", "true");
        assertTrue(new AdManager2(new JsonConfig()).showPopup(home, "disconnect"));
        // One second for any background post to land before checking that none did.
        Thread.sleep(1000);
        assertFalse(reported("app_opened") || reported("url"));
    }

    @Test
    public void pushedAddressIsKeptAndStarterFetchesFromIt() throws Exception {
        Application app = AppHost.prepare();
        MessageService service = Robolectric.buildService(MessageService.class).create().get();
        SharedPreferences pushed = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        // The ftp address is refused and not stored; the http one is stored under address_changed.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("address_changed", "ftp://127.0.0.1/config").build());
        assertNull(pushed.getString("address_changed", null));
        String address = AppHost.server() + "/config";
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("address_changed", address).build());
        assertEquals(address, pushed.getString("address_changed", null));
        // the saved address is dead: only the pushed one can answer without switching addresses
        SharedPreferences saved = app.getSharedPreferences("twich_address_5", 0);
        // Port 9 on localhost gets no answer, so the config can only come from the pushed address.
        // The saved address being left unchanged shows that no switch took place.
        saved.edit().putString("address", "http://127.0.0.1:9/config").commit();
        home = AppHost.startHome();
        // "Free" for text-1 proves the config really loaded.
        assertEquals("Free", JsonConfig.getLang("text-1"));
        assertEquals("http://127.0.0.1:9/config", saved.getString("address", null));
    }
}
