package net.belbefen.free;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.TextView;

import com.plus.vpn.free.R;

import net.belbefen.free.ui.vpn.UserInfo;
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
}
