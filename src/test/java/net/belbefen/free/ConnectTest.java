/*
 * Robolectric tests of connecting, staying connected and disconnecting. Each test edits the served
 * config through an Edit, starts home, and plays the device's side by hand. That means listing
 * V2RayVpnService as running under a fixed pid, adding a VPN network, and sending
 * "connectionState" broadcasts whose int "type" selects the action. Checks read home's texts, the
 * preferences the app writes (server name, server index, disconnect token), queued WorkManager
 * jobs, dialogs, notifications, and whether the pid was killed. end() restores the config bytes,
 * unregisters the recorder and destroys home so nothing carries into the next test.
 */
package net.belbefen.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.*;
import androidx.work.impl.WorkManagerImpl;

import com.plus.vpn.free.R;
import com.v2ray.ang.service.V2RayVpnService;

import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.belbefen.free.ui.vpn.*;
import net.belbefen.free.ui.vpn.home.ConnectedFragment;
import net.belbefen.free.ui.vpn.servers.ServersFragment;
import net.belbefen.free.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The pid given to the listed engine service. ShadowProcess.wasKilled(PID) shows whether the
     * app stopped it by killing the process.
     */
    private static final int PID = 4242;
    private static final String ENGINE = V2RayVpnService.class.getName();
    /**
     * Changes the parsed config before it is written back for the app to fetch; it may throw.
     */
    private interface Edit { void on(JSONObject config) throws Exception; }
    /**
     * Config bytes from before the edit. end() writes them back only when they were read, so a
     * test that failed earlier leaves the file as it is.
     */
    private byte[] original;
    private Application app;
    private UserInfo home;
    /**
     * Every "connectionState" broadcast in order, including those the app sends itself. The worker
     * test reads the first one.
     */
    private final List<Intent> states = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent);
        }
    };

    /** The host's part, on the config as edited. */
    private void prepare(Edit edit) throws Exception {
        app = AppHost.prepare();
        // animations off, as on test devices: the connecting spinner would never let the looper idle
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // A null prepare result means VpnService.prepare finds consent already given, so
        // connecting opens no consent activity.
        ShadowVpnService.setPrepareResult(null); // VPN consent given before
        original = Files.readAllBytes(AppHost.CONFIG);
        JSONObject config = new JSONObject(new String(original, UTF_8));
        edit.on(config);
        // JSONObject.toString escapes "/" as "\/"; undoing it keeps addresses written as in the
        // original file.
        Files.write(AppHost.CONFIG, config.toString().replace("\\/", "/").getBytes(UTF_8));
        // Registered on the application context so recording goes on while activities are created
        // and destroyed.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter("connectionState"));
    }

    private void start(Edit edit) throws Exception {
        prepare(edit);
        home = AppHost.startHome();
    }

    @After
    public void end() throws Exception {
        if (original != null) Files.write(AppHost.CONFIG, original);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // the app's receivers outlive a test in this JVM: end them as the process would
        if (home != null) new Instrumentation().callActivityOnDestroy(home);
    }

    /** The device's side: V2RayVpnService runs and, if asked, a VPN network is up. */
    private void vpn(boolean network) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, ENGINE);
        service.pid = PID;
        // Listed as running under PID, which is what the app checks to decide that the engine is
        // up.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(service));
        // With network false only the service is listed, as when the app reopens onto a tunnel
        // that is already running.
        if (!network) return;
        ShadowConnectivityManager manager = shadowOf(app.getSystemService(ConnectivityManager.class));
        Network vpn = ShadowNetwork.newInstance(77);
        // A connected network of TYPE_VPN with TRANSPORT_VPN and without NOT_VPN, so both the old
        // NetworkInfo and the capabilities checks see a VPN.
        manager.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        manager.setNetworkCapabilities(vpn, capabilities);
    }

    private void send(int type, String key, Object value) {
        Intent intent = new Intent("connectionState").putExtra("type", type);
        // An Integer value goes in as an int extra and any other value as a String, matching how
        // the app reads each key.
        if (value instanceof Integer) intent.putExtra(key, (int) value);
        else intent.putExtra(key, (String) value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager posts delivery to the main looper; idling it means the effects are
        // visible when send returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * until returns quietly on timeout; the assertion here turns a timeout into a failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        AppHost.until(condition);
        assertTrue(condition.getAsBoolean());
    }

    /** The toggle broadcast; the device brings the VPN up once the engine starts. */
    private View connect() throws Exception {
        // Type 10 is the connect toggle. The VPN network is added only after the app has started a
        // service, as on a device.
        send(10, "", "");
        AppHost.until(() -> shadowOf(app).peekNextStartedService() != null);
        vpn(true);
        return connected().getView();
    }

    private Fragment connected() throws InterruptedException {
        // Waits for both the fragment and its view, since a fragment can be on top before its view
        // is created.
        await(() -> top() instanceof ConnectedFragment && top().getView() != null);
        return top();
    }

    private Fragment top() {
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list counts as the screen shown. This throws if the
        // list is empty.
        return fragments.get(fragments.size() - 1);
    }

    /** A text of home, the screen at the bottom of nav_host_fragment. */
    private String text(int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    private String status() {
        return text(R.id.connect_state);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private String country() {
        return prefs("kotlin-pref").getString("servername", null);
    }

    private int current() {
        return prefs("app_pref").getInt("current_server", -1);
    }

    private int token() {
        return prefs("app_pref").getInt("disconnect_arg", -1);
    }

    private long queued() throws Exception {
        // Only ENQUEUED jobs count, so running or finished VPN_JOB work is left out.
        return WorkManager.getInstance(app).getWorkInfosByTag("VPN_JOB").get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count();
    }

    /** The threads of connection attempts that are still alive. */
    private static Set<Thread> attempts() {
        // A snapshot of threads whose stack holds a frame named startConnection at the moment of
        // the call.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, trace) -> {
            if (Arrays.stream(trace).anyMatch(frame -> frame.getMethodName().contains("startConnection"))) threads.add(thread);
        });
        return threads;
    }

    @Test
    public void connectWithConsentShowsTheConnectedScreen() throws Exception {
        start(c -> { });
        // A non-null prepare result makes the toggle ask for consent with this intent through
        // startActivityForResult.
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        send(10, "", "");
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("vpn.consent", asked.intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        Set<Thread> earlier = attempts();
        // a network that has just gone away is still listed, with no capabilities
        shadowOf(app.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(5), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        await(() -> "Connecting...".equals(status()));
        assertEquals(ENGINE, shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("France", country());
        assertTrue(token() >= 0);
        vpn(true);
        Bundle args = connected().getArguments();
        assertEquals(1, args.getInt("index"));
        assertTrue(args.getString("address").contains("0003@127"));
        // The timer reads "00 : 00 : ss" in its first seconds, and the speed shows four digits of
        // KB/s.
        await(() -> text(R.id.textView).matches("00 : 00 : \\d\\d") && text(R.id.download_speed).matches("\\d{4} KB/s"));
        assertEquals("FRANCE", text(R.id.text_country));
        assertEquals("Tap to disconnect", status());
        // earlier was taken before this attempt; once every attempt thread found now was already
        // there, this attempt's thread has ended.
        await(() -> earlier.containsAll(attempts())); // the attempt's thread ends once its checks have run
    }

    @Test
    public void timeoutTriesTheNextServerWrapsThenReportsNoAddress() throws Exception {
        // Starting from current_server 2, the app tries Netherlands and then Japan (index 3), and
        // then wraps to index 0, the entry whose address was removed.
        start(c -> c.getJSONArray("conns").getJSONObject(0).remove("address"));
        prefs("app_pref").edit().putInt("current_server", 2).commit();
        send(10, "", "");
        await(() -> "Netherlands".equals(country()));
        await(() -> "Japan".equals(country()));
        assertEquals(3, current());
        await(() -> current() == 0);
        // No dialog yet at the moment of the wrap; the "No server" error comes after it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.connection_error_content).startsWith("No server"));
        dialog.findViewById(R.id.connection_error_button).performClick();
        ShadowLooper.idleMainLooper();
        // The error dialog's button leads to the server list.
        assertTrue(top() instanceof ServersFragment);
    }

    @Test
    public void connectedScreenChecksQueuesRatesLinksRewards() throws Exception {
        // disconnect_after_time 60 makes the connected screen queue one VPN_JOB; with the default
        // config the disconnect test below finds 0.
        start(c -> c.getJSONObject("app").put("disconnect_after_time", 60));
        prefs("timers").edit().putInt("lunch_count", 3).commit();
        View v = connect();
        await(() -> "Connection OK".equals(text(v, R.id.OK_CONNECTION_TEXT)));
        assertTrue(text(v, R.id.PING).matches("PING :  \\d+ ms"));
        assertEquals(1, queued());
        assertTrue(shown(v, R.id.ratingDx));
        // lunch_count goes from 3 to 4 on this connect, and the rating panel is shown.
        assertEquals(4, prefs("timers").getInt("lunch_count", 0));
        shadowOf(app).clearNextStartedActivities();
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(5);
        assertEquals("market://details?id=com.plus.vpn.free", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shown(v, R.id.connected_banner));
        v.findViewById(R.id.button).performClick();
        assertEquals(AppHost.server() + "/connected", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(prefs("timers").getLong("connected_banner", 0) > 0);
        assertEquals("Get reward", text(v, R.id.rwrd_btn));
        v.findViewById(R.id.rwrd_btn).performClick();
        assertEquals("Reward on its way", text(v, R.id.BAD_CONNECTION_TEXT));
        assertTrue(v.findViewById(R.id.BAD_CONNECTION_TEXT).isShown());
        v.findViewById(R.id.cmenuBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(top() instanceof ConnectedFragment);
        // cmenuBtn leaves the connected screen and brings the back-stack counter back to 0.
        assertEquals(0, UserInfo.backStackCount);
    }

    @Test
    public void pingChainEndsAtMinusOneAndBannerCoolsDown() throws Exception {
        start(c -> {
            JSONObject a = c.getJSONObject("app");
            // Only the first ping address is broken, and the working one moves to slot 3, so the
            // ping chain runs on and still ends in "Connection failed".
            a.put("ping_url_3", a.getString("ping_url_1")).put("ping_url_1", "down");
            c.getJSONObject("admob").getJSONObject("connected_banner").put("time", 3600);
        });
        // The banner was last shown 60 s ago against a 3600 s gap, so it stays hidden.
        prefs("timers").edit().putLong("connected_banner", System.currentTimeMillis() / 1000 - 60).commit();
        View v = connect();
        await(() -> "Connection failed".equals(text(v, R.id.BAD_CONNECTION_TEXT)));
        assertFalse(shown(v, R.id.connected_banner));
        await(() -> "Tap to connect".equals(status()));
        assertTrue(ShadowProcess.wasKilled(PID)); // by home, on the -150 with the token
    }

    @Test
    public void disconnectDialogWaitsForItsAdAndStops() throws Exception {
        start(c -> { });
        View v = connect();
        await(() -> "Connection OK".equals(text(v, R.id.OK_CONNECTION_TEXT)));
        assertEquals(0, queued());
        home.findViewById(R.id.connect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button confirm = dialog.findViewById(R.id.disconnect_confirm);
        // Confirm stays disabled until the disconnect native ad has loaded, about one second of
        // looper time.
        assertFalse(confirm.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("unit-disconnect-native", text(dialog.getWindow().getDecorView(), R.id.ad_headline_disconnect));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stops the engine service and records the disconnect time.
        assertEquals(ENGINE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs("timers").getLong("disconnect", 0) > 0);
        assertTrue(ShadowProcess.wasKilled(PID)); // by home, on the ad's -150 with the token
        assertEquals("Tap to connect", status());
    }

    @Test
    public void backInTheDisconnectDialogStaysConnected() throws Exception {
        start(c -> { });
        connect();
        home.findViewById(R.id.connect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Going back dismisses the dialog without stopping. Two seconds later the pid is alive and
        // home still offers to disconnect.
        dialog.findViewById(R.id.back_to_main).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ShadowProcess.wasKilled(PID));
        assertEquals("Tap to disconnect", status());
    }

    @Test
    public void disconnectAdLoadedWhileTheAppIsAwayStillStops() throws Exception {
        // skip 0 for disconnect_native; onStop comes right after confirm, before the ad has
        // loaded.
        start(c -> c.getJSONObject("admob").getJSONObject("disconnect_native").put("skip", 0));
        connect();
        home.findViewById(R.id.connect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.disconnect_confirm).performClick();
        // the user leaves before the disconnect ad has come
        new Instrumentation().callActivityOnStop(home);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(PID)); // by home, on the -150 with the token
    }

    @Test
    public void disconnectAdComingAfterTheAppClosedIsNotShown() throws Exception {
        start(c -> { });
        View v = connect();
        await(() -> "Connection OK".equals(text(v, R.id.OK_CONNECTION_TEXT)));
        home.findViewById(R.id.connect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        UserInfo closed = home;
        // Cleared so end() does not destroy the same activity twice.
        home = null;
        new Instrumentation().callActivityOnDestroy(closed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The ad arriving after home's destruction is not put into the dialog's placeholder.
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.place_holder)).getChildCount());
    }

    @Test
    public void disconnectPopupAfterTheSkipTime() throws Exception {
        start(c -> {
            // With the popup on and the disconnect native ad off, confirm unlocks only after two
            // seconds. Clicking it opens the popup link and still stops the VPN.
            c.getJSONObject("popup").put("disconnect", "true");
            c.getJSONObject("admob").getJSONObject("disconnect_native").put("status", false);
        });
        connect();
        home.findViewById(R.id.connect).performClick();
        Button confirm = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.disconnect_confirm);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(confirm.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(confirm.isEnabled());
        shadowOf(app).clearNextStartedActivities();
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppHost.server() + "/popup", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(PID));
        assertEquals("Tap to connect", status());
    }

    @Test
    public void workerStopsTheVpnAndNotifies() throws Exception {
        prepare(c -> { });
        // Only Starter runs, so the config gets loaded while no home exists to react to the
        // broadcast.
        Robolectric.buildActivity(Starter.class).setup();
        AppHost.until(() -> SavedConfig.config != null);
        vpn(false);
        WorkManager work = WorkManager.getInstance(app);
        // WorkManager outlives the test's app in this JVM: its worker reads the token of its own context
        ((WorkManagerImpl) work).getApplicationContext().getSharedPreferences("app_pref", 0).edit().putInt("disconnect_arg", 4711).commit();
        WorkRequest request = OneTimeWorkRequest.from(MyWorker.class);
        work.enqueue(request);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one state broadcast plus a posted notification means the worker acted once.
        await(() -> states.size() == 1 && !shadowOf(manager).getAllNotifications().isEmpty());
        // Polls up to 100 times at 100 ms, about 10 s, for the work to finish.
        for (int i = 0; i < 100 && !work.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) Thread.sleep(100);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(request.getId()).get().getState());
        assertEquals(-150, states.get(0).getIntExtra("type", 0));
        assertEquals(4711, states.get(0).getIntExtra("disconnect_arg", 0));
        assertTrue(ShadowProcess.wasKilled(PID));
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("VPN disconnected", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).startsWith("Your session time is over"));
        // The notification's content intent opens Starter.
        assertEquals(Starter.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reopeningShowsTheConnectedState() throws Exception {
        prepare(c -> { });
        // A saved server name plus a running engine with no network: home must show the connected
        // state right away, with the name in capitals.
        prefs("kotlin-pref").edit().putString("servername", "Japan").commit();
        vpn(false);
        home = AppHost.startHome();
        assertEquals("Tap to disconnect", status());
        assertEquals(app.getDrawable(R.drawable.ic_checked).getConstantState(), home.findViewById(R.id.connect).getBackground().getConstantState());
        assertEquals("JAPAN", text(R.id.text_country));
    }

    @Test
    public void stateBroadcastsAndTheStopToken() throws Exception {
        start(c -> { });
        // Type 7 updates the speed from byteIn, while type -200 with the same key leaves it
        // unchanged.
        send(7, "byteIn", "12 KB/s");
        assertEquals("12 KB/s", text(R.id.download_speed));
        send(-200, "byteIn", "99 KB/s");
        assertEquals("12 KB/s", text(R.id.download_speed));
        send(0, "state", "CONNECTING");
        assertEquals("Connecting...", status());
        vpn(false);
        // With the engine already listed, the toggle first shows "Changing..." and then starts a
        // new connection with a fresh token.
        send(10, "", "");
        assertEquals("Changing...", status());
        await(() -> token() >= 0 && shadowOf(app).peekNextStartedService() != null);
        await(() -> "Connecting...".equals(status()));
        // A -150 with any token other than the stored one is ignored; only the exact token
        // disconnects and kills the pid.
        send(-150, "disconnect_arg", token() + 1);
        assertEquals("Connecting...", status());
        assertFalse(ShadowProcess.wasKilled(PID));
        send(-150, "disconnect_arg", token());
        assertEquals("Tap to connect", status());
        assertTrue(ShadowProcess.wasKilled(PID));
    }
}
