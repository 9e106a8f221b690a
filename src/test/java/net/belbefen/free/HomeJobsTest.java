/*
 * Robolectric tests that start the UserInfo activity through AppHost and drive its home screen:
 * the excluded-apps list kept in SQLite, the share chooser, the back popup's web view, the popup
 * rules of AdManager2, launch counting with the rating snack bar, the update dialog, the back key
 * and recreation. Each test calls AppHost.prepare first, may rewrite the served config with
 * AppHost.serve, and then starts home. Views are read through top(), the fragment now in the nav
 * host, and time-bound steps either advance the main looper by fixed spans or poll with
 * AppHost.until. The "timers" preferences hold the counters and second-based timestamps that the
 * code under test reads and writes.
 */
package net.belbefen.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.plus.vpn.free.R;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.belbefen.free.ads.AdManager2;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.ui.vpn.home.HomeFragment;
import net.belbefen.free.ui.vpn.web.WebViewFragment;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.PackageDbHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Activity under test, set by each test from AppHost.startHome; top, tapOver, openExcludedApps
     * and popup all read it, so it must be set before they run.
     */
    private UserInfo home;

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose text equals the string exactly, or null. A view that is not a ViewGroup ends
     * the loop at once because the instanceof test fails.
     */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The view changes with each navigation, so callers query again after idling instead of
     * keeping an old result.
     */
    private View top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getView();
    }

    /** A finger's tap at the centre of the view's place in the window, on whatever lies on top there. */
    private void tapOver(View view) {
        // Window coordinates of the view's top-left corner. For a view at (10, 20) that is 40 wide
        // and 30 high, the tap lands at (30, 35).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // The events go to the decor view rather than the view, so whichever view is on top at
        // that point receives them.
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opens the menu screen, idles 2 s for it to appear, and returns the checkbox in the row
     * labelled "Notes". If that row is absent, text returns null and getParent throws a
     * NullPointerException.
     */
    private CheckBox openExcludedApps() {
        home.findViewById(R.id.menuBtn).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = top().findViewById(R.id.app_list_ex);
        return (CheckBox) ((ViewGroup) text(list, "Notes").getParent()).findViewById(R.id.excluded_checkbox);
    }

    @Test
    public void menuButtonListsLauncherAppsAndKeepsExcludedOnesInSqlite() throws Exception {
        Application app = AppHost.prepare();
        // A fake installed package with a MAIN/LAUNCHER entry labelled "Notes", registered before
        // home starts.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = notes.packageName;
        launcher.activityInfo.name = "org.example.notes.Main";
        launcher.activityInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        home = AppHost.startHome();
        CheckBox box = openExcludedApps();
        assertFalse(box.isChecked());
        // The first click stores the package, the second removes it and the third stores it again.
        // The final check after reopening then shows that the checked state is read back from the
        // database.
        box.performClick();
        assertEquals(Collections.singletonList(notes.packageName), new PackageDbHelper(app).getPackageNames());
        box.performClick();
        assertTrue(new PackageDbHelper(app).getPackageNames().isEmpty());
        box.performClick();
        top().findViewById(R.id.backBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A count of 0 means back returned to the home screen, which the connect button confirms.
        assertEquals(0, UserInfo.backStackCount);
        assertNotNull(top().findViewById(R.id.connect));
        assertTrue(openExcludedApps().isChecked());
    }

    @Test
    public void shareButtonOpensAChooserWithTheStoreLink() throws Exception {
        AppHost.prepare();
        home = AppHost.startHome();
        home.findViewById(R.id.typeBtn).performClick();
        // getNextStartedActivity consumes the oldest intent the activity started, here the chooser
        // from the share button.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.plus.vpn.free"));
    }

    @Test
    public void backPopupOpensTheWebViewWhileTheVpnRuns() throws Exception {
        Application app = AppHost.prepare();
        // Swaps the served "back" setting from "false" to "webview" so the back popup opens as an
        // in-app web view.
        AppHost.serve("\"back\": \"false\"", "\"back\": \"webview\"");
        AdsTest.vpnRuns(app);
        // Clears earlier reports so the later reported check matches only what this run sends.
        AdsTest.clearReports();
        home = AppHost.startHome();
        WebView web = top().findViewById(R.id.webview);
        String url = AppHost.server() + "/popup";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Calls the chrome client's title callback by hand; the screen's title view must follow
        // it.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Offer");
        assertEquals("Offer", ((TextView) top().findViewById(R.id.title)).getText().toString());
        top().findViewById(R.id.backBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(WebViewFragment.visible);
        assertEquals(0, UserInfo.backStackCount);
        assertNotNull(top().findViewById(R.id.connect));
        // Closing the popup leaves a nonzero "popup" timestamp in "timers".
        assertTrue(app.getSharedPreferences("timers", 0).getLong("popup", 0) > 0);
        // shown again: its back button waits 4 s
        assertTrue(new AdManager2(new JsonConfig()).showPopup(home, "back"));
        // 3900 ms is short of the 4 s wait, so the back button is still hidden.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        View back = top().findViewById(R.id.backBtn);
        assertEquals(View.INVISIBLE, back.getVisibility());
        // a tap on the web view where home's menu button lies below stays on the web view
        tapOver(home.findViewById(R.id.menuBtn));
        // Another 200 ms brings the total to 4100 ms, past the wait.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertNotNull(top().findViewById(R.id.webview));
        // The URL report can arrive after the looper steps, so this polls until it is seen.
        AppHost.until(() -> AdsTest.reported("url, url=" + url));
        assertTrue(AdsTest.reported("url, url=" + url));
    }

    @Test
    public void popupRulesDecideWhetherTheBrowserOpens() throws Exception {
        Application app = AppHost.prepare();
        home = AppHost.startHome();
        // Sets the shared popup object, not a copy, so each key written later stays in force for
        // every following call.
        JSONObject popup = JsonConfig.root.getJSONObject("popup").put("disconnect", "true");
        SharedPreferences timers = app.getSharedPreferences("timers", 0);
        // Each rule is first given a value that blocks the popup, then one that lets it through,
        // and keeps the passing value for the next rule.
        assertFalse(popup("status", "false"));
        popup.put("status", "true");
        assertFalse(popup("on", "custom"));
        assertTrue(popup("on", "V2RAY"));
        popup.put("on", "all");
        assertFalse(popup("even_odd", "even"));
        assertTrue(popup("even_odd", "odd"));
        popup.put("even_odd", "all");
        assertFalse(popup("after", "2"));
        assertTrue(popup("after", "1"));
        // The oldest unconsumed start, which is the browser intent from the first call above that
        // returned true.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppHost.server() + "/popup", browser.getDataString());
        assertEquals("com.android.chrome", browser.getPackage());
        // A showing just happened, so a 600 s wait blocks. Setting the stored time 601 s back puts
        // it past that wait.
        assertFalse(popup("time", "600"));
        timers.edit().putLong("popup", System.currentTimeMillis() / 1000 - 601).commit();
        assertTrue(popup("time", "600"));
    }

    /**
     * Writes one rule into JsonConfig.root, then asks a fresh AdManager2 over a new JsonConfig
     * whether the "disconnect" popup shows and opens.
     */
    private boolean popup(String key, String value) throws Exception {
        JsonConfig.root.getJSONObject("popup").put(key, value);
        return new AdManager2(new JsonConfig()).showPopup(home, "disconnect");
    }

    @Test
    public void afterStartTheReviewIsRequestedAndTheSnackBannerLinksToTheStore() throws Exception {
        Application app = AppHost.prepare();
        SharedPreferences timers = app.getSharedPreferences("timers", 0);
        // A stored count of 2 must read 3 after one start, so each launch adds one.
        timers.edit().putInt("lunch_count", 2).commit();
        home = AppHost.startHome();
        assertEquals(3, timers.getInt("lunch_count", 0));
        TextView snack = text(home.getWindow().getDecorView(), "Rate us in the store");
        View bar = snack;
        while (!bar.hasOnClickListeners()) bar = (View) bar.getParent();
        bar.performClick();
        assertEquals("market://details?id=com.plus.vpn.free", shadowOf(home).getNextStartedActivity().getDataString());
        // Clicking the banner records its own "snack" timestamp.
        assertTrue(timers.getLong("snack", 0) > 0);
    }

    @Test
    public void snackBannerWaitsForItsExpiry() throws Exception {
        Application app = AppHost.prepare();
        // A "snack" time 86000 s back still counts as unexpired here, so no banner shows. The
        // absent launch count still rises from 0 to 1.
        app.getSharedPreferences("timers", 0).edit().putLong("snack", System.currentTimeMillis() / 1000 - 86000).commit();
        home = AppHost.startHome();
        assertNull(text(home.getWindow().getDecorView(), "Rate us in the store"));
        assertEquals(1, app.getSharedPreferences("timers", 0).getInt("lunch_count", 0));
    }

    @Test
    public void versionFiveShowsTheUpdateDialogThatOpensTheStore() throws Exception {
        AppHost.prepare();
        // Raises the served version from 1 to 5 so the update dialog opens; no rating banner shows
        // with it.
        AppHost.serve("\"version\": 1", "\"version\": 5");
        home = AppHost.startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is in the store.", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertNull(text(home.getWindow().getDecorView(), "Rate us in the store"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the click handling that the button posts, so the store intent is started before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.plus.vpn.free", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyPopsAScreenThenMovesTheTaskBack() throws Exception {
        AppHost.prepare();
        home = AppHost.startHome();
        home.findViewById(R.id.menuBtn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The first back press pops the menu screen and leaves the task in front.
        home.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, UserInfo.backStackCount);
        assertNotNull(top().findViewById(R.id.connect));
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // On the home screen, back moves the task behind others instead of finishing the activity.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aRestoredUserInfoHoldsOneHomeScreen() throws Exception {
        AppHost.prepare();
        AppHost.startHome();
        // A separate activity is set up and recreated, and the HomeFragment instances in its
        // fragment manager are counted. A count of one shows that the restored fragment is not
        // joined by a second new one.
        ActivityController<UserInfo> restored = Robolectric.buildActivity(UserInfo.class).setup().recreate();
        long homes = restored.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count();
        // Destroyed before the assertion so it is torn down even when the count is wrong.
        restored.destroy();
        assertEquals(1, homes);
    }
}
