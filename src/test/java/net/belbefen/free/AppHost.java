package net.belbefen.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.belbefen.free.ui.vpn.Starter;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.ui.vpn.web.WebViewFragment;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.SavedConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part of a run: the stand-in config server, the content providers, the address preference. */
public final class AppHost {
    public static final Path CONFIG = Paths.get("target", "test-config.json");
    public static final List<String> REPORTS = new ArrayList<>();
    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    private static String base;

    /** Starts the stand-in server once per JVM on CONFIG, a copy of its config file; returns its address. */
    public static synchronized String server() throws Exception {
        if (base == null) base = launch(0);
        return base;
    }

    /** Starts a stand-in server on the port (0: any) serving CONFIG; it stops with the JVM. */
    public static String launch(int port) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ConfigServer.java", CONFIG.toString(), String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String address = out.readLine().replace("listening ", "");
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (REPORTS) {
                        REPORTS.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return address;
    }

    /** Does the host's part for a fresh app and points it at the stand-in server. */
    public static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the earlier test's process is gone: so are its activities and their receivers
        for (Activity activity : ACTIVITIES) {
            if (!activity.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        ACTIVITIES.clear();
        // the app's static state outlives an app in this JVM: start each test as a new process would
        JsonConfig.root = null;
        SavedConfig.config = null;
        UserInfo.backStackCount = 0;
        WebViewFragment.visible = false;
        Files.copy(Paths.get("stubs", "server", "config.json"), CONFIG, StandardCopyOption.REPLACE_EXISTING);
        app.getSharedPreferences("twich_address_5", 0).edit().putString("address", server() + "/config").commit();
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class, "x.lifecycle-process");
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.plus.vpn.free.androidx-startup");
        }
        return app;
    }

    /** Serves the stand-in config with one text replaced, until the next prepare(). */
    public static void serve(String from, String to) throws Exception {
        String config = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        if (!config.contains(from)) throw new AssertionError("not in the config: " + from);
        Files.write(CONFIG, config.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper and lets background threads work until the condition holds (at most 20 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Starts the app from its launcher activity and returns UserInfo once Starter has opened it. */
    public static UserInfo startHome() throws Exception {
        // a new process sends ON_START as it starts; activities left by earlier tests in this JVM hold it back
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        if (!process.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        Activity starter = Robolectric.buildActivity(Starter.class).setup().get();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(starter).peekNextStartedActivity()) != null);
        UserInfo home = Robolectric.buildActivity(UserInfo.class, shadowOf(starter).getNextStartedActivity()).setup().get();
        ACTIVITIES.add(starter);
        ACTIVITIES.add(home);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return home;
    }
}
