/*
 * Robolectric tests that start the app through AppHost and check what a first start leaves behind:
 * an open count of 1 in the timers preferences, a saved bytecode entry, the language text loaded
 * from the config, and the home screen's idle texts. One test saves a config address on a local
 * port with no listener, so the first fetch fails, and checks that the address falls back to
 * AddressSwitcher's main address and the config still loads. Each test calls AppHost.prepare()
 * first.
 */
package net.belbefen.free;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.TextView;

import com.plus.vpn.free.R;

import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.AddressSwitcher;
import net.belbefen.free.util.JsonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starterLoadsTheConfigAndOpensHome() throws Exception {
        Application app = AppHost.prepare();
        UserInfo home = AppHost.startHome();
        assertEquals(1, app.getSharedPreferences("timers", 0).getInt("open_counts", 0));
        assertNotNull(app.getSharedPreferences("bytecode", 0).getString("bytecode", null));
        assertEquals("Free", JsonConfig.getLang("text-1"));
        assertEquals("Tap to connect", ((TextView) home.findViewById(R.id.connect_state)).getText().toString());
        assertEquals("0 KB/s", ((TextView) home.findViewById(R.id.upload_speed)).getText().toString());
        assertEquals("0 KB/s", ((TextView) home.findViewById(R.id.download_speed)).getText().toString());
    }

    @Test
    public void aFailedFetchSwitchesTheAddressAndTriesAgain() throws Exception {
        Application app = AppHost.prepare();
        AppHost.launch(80);
        // nothing listens there: the first fetch fails, the switch goes to the main address,
        // which the test's hosts file points at the server on this machine's port 80
        app.getSharedPreferences("twich_address_5", 0).edit().putString("address", "http://127.0.0.1:9/config").commit();
        AppHost.startHome();
        assertEquals(new AddressSwitcher().mainAddress, app.getSharedPreferences("twich_address_5", 0).getString("address", null));
        assertNotNull(app.getSharedPreferences("bytecode", 0).getString("bytecode", null));
        assertEquals("Free", JsonConfig.getLang("text-1"));
    }

    @Test
    public void adsUnderVpnIsSavedWithoutAShowWhenConnectedSetting() throws Exception {
        Application app = AppHost.prepare();
        // Only building the object matters here: saveAdsUnderVpn is given just the app, so it
        // reads the setting this parse leaves behind.
        new JsonConfig("{\"settings\": {\"ads_under_vpn\": true}}", (byte) 0);
        JsonConfig.saveAdsUnderVpn(app);
        assertTrue(app.getSharedPreferences("app_pref", 0).getBoolean("ads_under_vpn", false));
    }
}
