/*
 * Robolectric tests for the server list opened from home: rows per tab and VPN type, picking a
 * server or smart selection, reloading the config, and the timed notice dialog. rows waits until
 * the list shows with the last row's icon set, then renders each row as "NAME TYPE sN" with "
 * checked" added when the visible checkbox is checked. signal names the icon by counting differing
 * pixels against s0..s5. listen collects the "type" extra of every local "connectionState"
 * broadcast into types, so tests can check which states were sent (10, -200).
 */
package net.belbefen.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.plus.vpn.free.R;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.belbefen.free.ui.vpn.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Index n here is the N in the "sN" that signal returns.
     */
    private static final int[] SIGNALS = {R.drawable.s0, R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4, R.drawable.s5};
    /**
     * Filled by the receiver from listen; JUnit 4 makes a new test instance per method, so every
     * test starts with it empty.
     */
    private final List<Integer> types = new ArrayList<>();

    @Test
    public void serverListShowsTheTabsFilteredByVpnType() throws Exception {
        Application app = AppHost.prepare();
        // With "v2ray" stored before start, the first tab holds only the auto row and the V2RAY
        // servers; the custom Amsterdam row found in other tests is absent.
        app.getSharedPreferences("timers", 0).edit().putString("vpn_type", "v2ray").commit();
        UserInfo home = AppHost.startHome();
        home.findViewById(R.id.serversBtn).performClick();
        assertEquals(Arrays.asList("SMART SELECTION AUTO s5", "FRANKFURT V2RAY s5", "PARIS V2RAY s3 checked"), rows(home));
        assertEquals(1, UserInfo.backStackCount);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals("Free", tabs.getTabAt(0).getText().toString());
        assertEquals("Premium", tabs.getTabAt(1).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tabs.getTabAt(1).view.performClick();
        // Right after the tab click the list is hidden behind the progress bar while it loads;
        // rows then waits for it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_bar_servers).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.serversList).getVisibility());
        assertEquals(Arrays.asList("TOKYO V2RAY s2"), rows(home));

        home.findViewById(R.id.backBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(home.findViewById(R.id.serversList));
        assertEquals(0, UserInfo.backStackCount);
    }

    @Test
    public void pickingAServerSavesItConnectsAndClosesTheList() throws Exception {
        Application app = AppHost.prepare();
        UserInfo home = AppHost.startHome();
        // Registered before any click so connection broadcasts are caught.
        listen(app);
        home.findViewById(R.id.connect_country).performClick();
        // Without a stored VPN type, the custom row appears fourth, at index 3.
        assertEquals("AMSTERDAM CUSTOM s0", rows(home).get(3));
        // the display's frames follow the clock, so idling ends while home's connecting animation runs
        ShadowChoreographer.setPaused(true);
        row(home, 3).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Picking row 3 stores server 2 and sends a type 10 broadcast.
        assertEquals(2, app.getSharedPreferences("app_pref", 0).getInt("current_server", 0));
        assertTrue(types.contains(10));
        assertNull(home.findViewById(R.id.serversList));
        assertEquals(0, UserInfo.backStackCount);
    }

    @Test
    public void smartSelectionShowsItsBannerAndConnectsServerZero() throws Exception {
        Application app = AppHost.prepare();
        UserInfo home = AppHost.startHome();
        listen(app);
        home.findViewById(R.id.connect).performClick();
        assertEquals("SMART SELECTION AUTO s5", rows(home).get(0));
        // the display's frames follow the clock, so idling ends while home's connecting animation runs
        ShadowChoreographer.setPaused(true);
        row(home, 0).performClick();
        // The auto row opens a dialog whose "Ads" layout is filled with a single AdView; that is
        // polled because the ad arrives later.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        LinearLayout ads = dialog.findViewById(R.id.Ads);
        AppHost.until(() -> ads.getChildCount() == 1);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // The list closes on its own after the banner, and the dialog goes with it.
        AppHost.until(() -> home.findViewById(R.id.serversList) == null);
        assertFalse(dialog.isShowing());
        // The default of -1 proves that 0 was written.
        assertEquals(0, app.getSharedPreferences("app_pref", 0).getInt("current_server", -1));
        assertTrue(types.contains(10));
        assertEquals(0, UserInfo.backStackCount);
    }

    @Test
    public void reloadFetchesTheChangedConfigAndRebuildsTheFirstTab() throws Exception {
        Application app = AppHost.prepare();
        UserInfo home = AppHost.startHome();
        listen(app);
        home.findViewById(R.id.serversBtn).performClick();
        // Waits for the first tab to load before switching, so the switch is not raced by its
        // first load.
        rows(home);
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        assertEquals(Arrays.asList("TOKYO V2RAY s2"), rows(home));
        // Renames Frankfurt to Berlin in the served config so the reload shows the change.
        AppHost.serve("\"Frankfurt\"", "\"Berlin\"");
        View reload = home.findViewById(R.id.reload);
        reload.performClick();
        // Reload stays disabled until the fetch and rebuild end.
        assertFalse(reload.isEnabled());
        AppHost.until(() -> reload.isEnabled() && home.findViewById(R.id.serversList).getVisibility() == View.VISIBLE);
        // After the reload the first tab shows again, now with Berlin and without the V2RAY
        // filter.
        assertEquals(Arrays.asList("SMART SELECTION AUTO s5", "BERLIN V2RAY s5", "PARIS V2RAY s3 checked", "AMSTERDAM CUSTOM s0"), rows(home));
        assertEquals(Files.readString(AppHost.CONFIG).replace("http://SERVER", AppHost.server()),
                app.getSharedPreferences("bytecode", 0).getString("bytecode", null));
        assertTrue(types.contains(-200));
    }

    @Test
    public void noticeFollowsItsRulesAndKeepsItsDismissalTime() throws Exception {
        Application app = AppHost.prepare();
        // Enables the notice with odd counts, an "after" of 3 and a 60 s time window.
        AppHost.serve("\"open_servers_msg\": {\"status\": false, \"even_odd\": \"all\", \"after\": 0, \"time\": 0}",
                "\"open_servers_msg\": {\"status\": true, \"even_odd\": \"odd\", \"after\": 3, \"time\": 60}");
        UserInfo home = AppHost.startHome();
        SharedPreferences timers = app.getSharedPreferences("timers", 0);
        timers.edit().putInt("open_counts", 4).commit();
        assertNull("even count", notice(home));
        timers.edit().putInt("open_counts", 1).commit();
        assertNull("before after", notice(home));
        timers.edit().putInt("open_counts", 3).commit();
        // Timestamps are in seconds; the saved time must fall between this value and the time
        // after the dialog.
        long before = System.currentTimeMillis() / 1000;
        AlertDialog dialog = notice(home);
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Pick a server to connect.", shadowOf(dialog).getMessage().toString());
        long saved = timers.getLong("open_servers_msg", 0);
        assertTrue(saved >= before && saved <= System.currentTimeMillis() / 1000);
        assertNull("within time", notice(home));
        // Moving the saved time 61 s back places it outside the 60 s window, so the notice shows
        // again.
        timers.edit().putLong("open_servers_msg", saved - 61).commit();
        assertNotNull("time passed", notice(home));
    }

    /** Opens the list, returns the notice shown 500 ms later (dismissed with its button) or null, closes the list. */
    private static AlertDialog notice(UserInfo home) {
        home.findViewById(R.id.serversBtn).performClick();
        // At 400 ms the 500 ms delay has not passed, so no dialog may show yet.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog != null && dialog.isShowing());
        // A further 200 ms brings the total to 600 ms, past the delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be one dismissed earlier, so only a showing dialog counts.
        if (dialog == null || !dialog.isShowing()) {
            dialog = null;
        } else {
            assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Closes the list so each call opens it fresh.
        home.findViewById(R.id.backBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return dialog;
    }

    private void listen(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                types.add(intent.getIntExtra("type", 1));
            }
        }, new IntentFilter("connectionState"));
    }

    private static View row(UserInfo home, int position) {
        // getChildAt counts attached children, which match list positions only while the list is
        // scrolled to its top.
        return ((RecyclerView) home.findViewById(R.id.serversList)).getChildAt(position).findViewById(R.id.list_item);
    }

    /** Waits for the list and returns its rows as "NAME NO sN [checked]". */
    private static List<String> rows(UserInfo home) throws Exception {
        AppHost.until(() -> {
            RecyclerView list = home.findViewById(R.id.serversList);
            // Rows are read only once the last row's signal icon is set, so signal has a bitmap to
            // compare.
            return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0
                    && ((ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.signal)).getDrawable() != null;
        });
        RecyclerView list = home.findViewById(R.id.serversList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkBox);
            rows.add(((TextView) row.findViewById(R.id.mtrl_list_item_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.mtrl_list_item_secondary_text)).getText() + " s" + signal(row)
                    + (box.isChecked() && box.getVisibility() == View.VISIBLE ? " checked" : ""));
        }
        return rows;
    }

    /** The signal icon s0..s5 nearest to what the row's signal view shows. */
    private static int signal(View row) {
        // The cast assumes the icon is a BitmapDrawable; any other drawable throws a
        // ClassCastException.
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.signal)).getDrawable()).getBitmap();
        int best = -1;
        long bestDiff = Long.MAX_VALUE;
        for (int n = 0; n < SIGNALS.length; n++) {
            // Each icon is decoded and scaled with filtering to the shown bitmap's size so the two
            // can be compared pixel by pixel.
            Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(row.getResources(), SIGNALS[n]), shown.getWidth(), shown.getHeight(), true);
            long diff = 0;
            for (int x = 0; x < shown.getWidth(); x++) {
                for (int y = 0; y < shown.getHeight(); y++) {
                    diff += icon.getPixel(x, y) == shown.getPixel(x, y) ? 0 : 1;
                }
            }
            // The strict comparison keeps the first index on a tie. For example, if s3 differs in
            // 0 pixels and every other icon in more, the result is 3. It stays -1 only if SIGNALS
            // were empty.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = n;
            }
        }
        return best;
    }
}

