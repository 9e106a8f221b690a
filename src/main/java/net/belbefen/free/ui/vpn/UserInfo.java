/*
 * Hosts the VPN screens. onCreate forces an English locale, inflates the layout and puts a
 * HomeFragment in the nav_host_fragment container, and showFragment stacks further fragments on
 * top with slide animations. A static backStackCount, raised and lowered by the fragments
 * themselves, decides whether Back pops a fragment or sends the task to the background. A local
 * broadcast receiver listens for "ads" intents and shows a rewarded interstitial on the UI thread.
 * onDestroy tears down the ads, the receiver and JsonConfig.root.
 */
package net.belbefen.free.ui.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.plus.vpn.free.R;

import java.util.Locale;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ui.vpn.home.HomeFragment;
import net.belbefen.free.util.JsonConfig;

public class UserInfo extends AppCompatActivity {

    /**
     * Number of back-stack entries that Back should pop before it leaves the screen. It is static
     * so fragments can change it directly: WebViewFragment adds one in onCreateView, and its back
     * button takes one away.
     */
    public static int backStackCount = 0;
    public DrawerLayout drawer;
    Activity activity;
    private static FragmentManager fragmentManager;

    /**
     * The pop is queued ahead of the new transaction, so it runs before the add and the new
     * fragment becomes the only stacked entry above the home fragment.
     */
    public final void showFragment(Fragment fragment, boolean shouldAdd) {
        final FragmentManager manager = getSupportFragmentManager();
        if (shouldAdd) {
            // clear the whole back stack first
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
        transaction.addToBackStack(getClass().getName());
        // The fragment is added on top of the previous one in the host, which stays alive below it.
        transaction.add(R.id.nav_host_fragment, fragment, null);
        transaction.commit();
    }

    /**
     * Handles "ads" broadcasts whose "type" extra equals show_reward, ignoring case; a missing
     * extra leaves type null, and the resulting NullPointerException is caught and printed.
     */
    private BroadcastReceiver rewardReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getStringExtra("type");
                if (type.equalsIgnoreCase("show_reward")) {
                    runOnUiThread(() -> {
                        new AdManager(activity.getApplicationContext()).showRewardedInterstitial(activity);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Example: after one WebViewFragment is opened the count is 1, so Back pops it and sets
        // the count to 0; the next Back moves the whole task behind others instead of finishing
        // the activity.
        if (backStackCount != 0) {
            backStackCount--;
            final FragmentManager manager = getSupportFragmentManager();
            // pop the topmost back stack entry
            manager.popBackStack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(rewardReceiver, new IntentFilter("ads"));
        // The locale is applied to the application resources before setContentView, so the layout
        // and its strings inflate in English whatever the device language.
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = new Configuration();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        setContentView(R.layout.content_user_info);
        fragmentManager = getSupportFragmentManager();
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction().add(R.id.nav_host_fragment, fragment);
        // On recreation the fragment manager restores the fragments it held, so a HomeFragment is
        // committed only on a first start, which avoids a second copy.
        if (savedInstanceState == null) transaction.commit();
        activity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_info, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            drawer = null;
            new AdManager(getApplicationContext()).destroyAds();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rewardReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonConfig.root = null;
        finish();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
