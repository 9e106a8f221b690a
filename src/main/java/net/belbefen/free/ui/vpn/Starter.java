/*
 * Launches the app. It counts each start in the "timers" preferences, loads the remote config on a
 * background thread, and moves on to UserInfo only once two things have happened: the config is
 * ready, and a "load_banners" broadcast has arrived. These two can come in either order. Each sets
 * its own flag and calls openHome, which goes ahead only on the second call.
 */
package net.belbefen.free.ui.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.util.AddressSwitcher;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.SavedConfig;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Launcher: counts the open, fetches the remote config and opens UserInfo once the config is in
 * and the app-open ad step has announced "load_banners".
 */
public class Starter extends AppCompatActivity {
    /**
     * Both flags are written and read on the main thread only. LocalBroadcastManager delivers on
     * the main looper, and the config result is set through runOnUiThread, so no locking is
     * needed.
     */
    private boolean configLoaded;
    private boolean bannersDue;

    private final BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on "NewAddressFetched" with any other type leave the flags untouched.
            if (!"load_banners".equals(intent.getStringExtra("type"))) return;
            bannersDue = true;
            openHome();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences timers = getSharedPreferences("timers", MODE_PRIVATE);
        // A read-then-write increment, so the first start stores 1 and the next stores 2.
        timers.edit().putInt("open_counts", timers.getInt("open_counts", 0) + 1).apply();
        // Registered before the config thread starts, so a broadcast sent while the fetch runs is
        // not missed. onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(addressReceiver, new IntentFilter("NewAddressFetched"));
        new Thread(this::loadConfig).start();
    }

    /**
     * A pushed "address_changed" goes before the saved address; a failed fetch switches the
     * address and tries once more, and when that fails too the config of an earlier start is used.
     */
    private void loadConfig() {
        String address = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).getString("address_changed",
                getSharedPreferences("twich_address_5", MODE_PRIVATE).getString("address", new AddressSwitcher().mainAddress));
        String body = fetch(address);
        // When the first address gives no body, one more try goes to the address switchAddress
        // returns.
        if (body == null) body = fetch(new AddressSwitcher().switchAddress(this));
        if (body != null) {
            // commit writes synchronously, so the SavedConfig built below already sees this body.
            // SavedConfig.config is cleared only when a new body was stored.
            getSharedPreferences("bytecode", MODE_PRIVATE).edit().putString("bytecode", body).commit();
            SavedConfig.config = null;
        }
        new SavedConfig(this);
        // When there is neither a fetched nor a stored config, configLoaded stays false and this
        // path never opens home.
        if (SavedConfig.config == null) return;
        new JsonConfig(SavedConfig.config.toString());
        JsonConfig.saveDefaultServer(this);
        JsonConfig.saveAdsUnderVpn(this);
        JsonConfig.saveShowWhenConnected(this);
        runOnUiThread(() -> {
            configLoaded = true;
            openHome();
        });
    }

    private static String fetch(String address) {
        Request request = new Request.Builder().url(address).post(new FormBody.Builder().build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx status and any exception (no network, bad URL) both give null, which
            // loadConfig treats as a failed try.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void openHome() {
        // After finish() isFinishing is true, so a late second call cannot start UserInfo twice.
        if (!configLoaded || !bannersDue || isFinishing()) return;
        AdManager adManager = new AdManager(getApplicationContext());
        adManager.loadBanner(this);
        adManager.loadNativeAd(this);
        adManager.loadRewardedInterstitial(this);
        // finish removes Starter, so going back from UserInfo does not return to it.
        startActivity(new Intent(this, UserInfo.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addressReceiver);
        super.onDestroy();
    }
}
