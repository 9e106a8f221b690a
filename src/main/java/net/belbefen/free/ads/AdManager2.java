/*
 * Decides whether promotional content may appear and then shows it: a home banner built from the
 * "admob" config section, a popup page opened in a browser, store app or in-app web fragment, and
 * connect, disconnect and exit ads handed to AdManager. The checks read the "timers" preferences:
 * an "open_counts" value compared with a section's "after" minimum and optional even/odd rule, and
 * a last-shown timestamp in seconds compared with a "time" interval. openUrl and showPopup write
 * those timestamps back, so a repeat check within the interval is refused. Config values come from
 * static JsonConfig calls, and the held instance is passed on to shouldShowAd and to the popup
 * report.
 */
package net.belbefen.free.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.plus.vpn.free.R;

import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.ui.vpn.web.WebViewFragment;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.ReportSender;

public final class AdManager2 {

    JsonConfig config;

    public AdManager2(JsonConfig config) {
        this.config = config;
    }

    /**
     * Returns the stored "current_server" index, or 0 when it is unset or reading preferences
     * throws; showPopup matches it against the popup's "on" value.
     */
    private static int getCurrentServer(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            return pref.getInt("current_server", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores the click time under the "home_banner" timer key before launching, so
     * shouldShowAd("home_banner") refuses the banner until its "time" interval has passed.
     */
    private void openUrl(String url, Activity activ) {
        try{
            Context context = activ.getApplicationContext();
            try{
                long timestamp = System.currentTimeMillis() / 1000;
                SharedPreferences pref = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("home_banner", timestamp);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Schemes starting with "http" or "googlechrome" are pinned to the browser package and
            // "market" links to the store package; any other scheme is left to any matching
            // handler.
            if (url.startsWith("http") || url.startsWith("googlechrome")) {
                intent.setPackage("com.android.chrome");
            } else if (url.startsWith("market")) {
                intent.setPackage("com.android.vending");
            }

            try{
                activ.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // preferred app missing, let the system choose
                intent.setPackage(null);
                // If this second launch also fails, its exception is not caught here and falls
                // through to the outer catch blocks.
                activ.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (NullPointerException npe){
            npe.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order and the first failure returns false. For example, with even_odd "odd"
     * and open_counts 4, 4 % 2 == 0 refuses. With after 3 and count 2, it refuses. With time 600,
     * last shown at 1000 and now 1500, 500 < 600 refuses.
     */
    public static boolean shouldShowAd(String tag, Context context, JsonConfig config) {
        try {
            if(!JsonConfig.getNestedBoolean("admob", tag, "status"))return false;
            SharedPreferences pref = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            int open_count = pref.getInt("open_counts", 0);

                // Any even_odd value other than "even" or "odd" allows both parities. If the value
                // is null, equalsIgnoreCase throws and the outer catch returns false.
                String evenodd=JsonConfig.getNestedString("admob",tag, "even_odd");
                if(evenodd.equalsIgnoreCase("even")) {
                    if(open_count%2!=0)return false;
                } else if(evenodd.equalsIgnoreCase("odd")) {
                    if(open_count%2==0)return false;
                }

            int open_min = JsonConfig.getNestedInt("admob", tag, "after");
            if (open_count < open_min)return false;

            int min = JsonConfig.getNestedInt("admob", tag, "time");
            // The timestamp is read under the tag itself, so each ad tag has its own timer key in
            // "timers".
            Long timestamp = pref.getLong(tag, 0);

            // A tag that was never shown (timestamp 0), or an interval of 0, passes at once.
            if (timestamp == 0 || min == 0)return true;

            long current = System.currentTimeMillis() / 1000;
            return (current - timestamp) >= min;

        } catch (Exception e) {
            // Any exception during the checks hides the ad rather than showing it.
            return false;
        }
    }

    public static void onDisconnect(Activity context) {
        AdManager adManager = new AdManager(context.getApplicationContext());
        // "disconnect_arg" defaults to 0 when it has never been stored.
        int dis_arg=context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getInt("disconnect_arg", 0);
        adManager.loadDisconnectAd(context.getApplicationContext(),dis_arg);
    }

    /**
     * When shouldShowAd allows it, this fills the config-driven banner in the given view.
     * Otherwise it moves the shared AdManager.bannerAdView into the Ads container, if the banner
     * status allows it, and then asks AdManager for the native ad.
     */
    public final void loadHomeBanner(final Activity act, View view) {
        if(shouldShowAd("home_banner", act.getApplicationContext(), config)) {
            LinearLayout layout = view.findViewById(R.id.connected_banner);
            layout.setVisibility(View.VISIBLE);

            ImageView icon_iv = view.findViewById(R.id.icon);
            TextView text1_tv = view.findViewById(R.id.text1);
            TextView text2_tv = view.findViewById(R.id.text2);
            Button button = view.findViewById(R.id.button);

            // The icon image URL comes from config and is loaded with Glide. The clip makes the
            // image follow the view's outline.
            com.bumptech.glide.Glide.with(act.getApplicationContext())
                    .load(JsonConfig.getNestedString("admob", "home_banner", "image"))
                    .into(icon_iv);
            icon_iv.setClipToOutline(true);
            text1_tv.setText(JsonConfig.getLang("text-10"));
            text2_tv.setText(JsonConfig.getLang("text-11"));
            button.setText(JsonConfig.getLang("text-12"));

            // The icon, the whole layout and the button all open the same URL. The URL is read
            // from config when the click happens, not when the banner is bound.
            icon_iv.setOnClickListener(v -> openUrl(JsonConfig.getNestedString("admob", "home_banner", "url"), act));
            layout.setOnClickListener(v -> openUrl(JsonConfig.getNestedString("admob", "home_banner", "url"), act));
            button.setOnClickListener(v -> openUrl(JsonConfig.getNestedString("admob", "home_banner", "url"), act));
        } else {

            AdManager adManager=new AdManager(act.getApplicationContext());
            try{
                if(JsonConfig.getNestedBoolean("admob","banner","status"))
                {
                    if(AdManager.bannerAdView!=null)
                    {
                        // A view can have only one parent, so it is detached from its old
                        // container first; otherwise addView would throw IllegalStateException.
                        if (AdManager.bannerAdView.getParent() != null) {
                            ((ViewGroup)AdManager.bannerAdView.getParent()).removeView(AdManager.bannerAdView);
                        }
                        LinearLayout adsBanner=view.findViewById(R.id.Ads);
                        adsBanner.addView(AdManager.bannerAdView);
                    }
                }
            }catch (Exception e) {e.printStackTrace();}
            adManager.showHomeNativeAd(act,view);
        }
    }

    /**
     * Returns true for any non-null "connect_time" setting. Only the value "admob" actually starts
     * loading the connect ad.
     */
    public final boolean tryShowConnectAd(Activity context) {
        String setting = JsonConfig.getSetting("connect_time");
        if (setting == null)return false;
        switch (setting) {
            case "admob":
            new AdManager(context.getApplicationContext())
                   .loadConnectTimeAd(context.getApplicationContext());
        }
        return true;
    }

    /**
     * Returns false when a check suppresses the popup. It returns true when the web fragment is
     * already visible, without showing anything, and true after a display attempt.
     */
    public final boolean showPopup(final Activity act, String page) {

        if (WebViewFragment.visible)return true;

        int server = getCurrentServer(act.getApplicationContext());
        // The popup's "on" value must be "all" or equal this server's "no" string, ignoring case.
        String key_server = JsonConfig.getConnString(server, "no");

        String visible = JsonConfig.getSectionString("popup", "status");
        String on = JsonConfig.getSectionString("popup", "on");
        String url = JsonConfig.getSectionString("popup", page + "_url");
        String show = JsonConfig.getSectionString("popup", page);
        String min = JsonConfig.getSectionString("popup", "time");
        String after = JsonConfig.getSectionString("popup", "after");

        if (visible.equalsIgnoreCase("false")) return false;
        if (show.equalsIgnoreCase("false")) return false;
        if (!on.equalsIgnoreCase("all"))
            if (!on.equalsIgnoreCase(key_server)) return false;

        SharedPreferences pref= act.getSharedPreferences("timers",Context.MODE_PRIVATE);
        int open_count=pref.getInt("open_counts",0);

            String evenodd=JsonConfig.getSectionString("popup", "even_odd");
            if(evenodd.equalsIgnoreCase("even")) {
                if(open_count%2!=0)return false;
            } else if(evenodd.equalsIgnoreCase("odd")) {
                if(open_count%2==0)return false;
            }

        // "after" and "time" must be integer strings. These parses are outside any try block, so
        // other text propagates NumberFormatException to the caller.
        int open_min = Integer.parseInt(after);
        if (open_count < open_min)return false;

        long timestamp = pref.getLong("popup", 0);
        // For example, with time "300", last shown at 1000 and now 1200, 200 < 300 suppresses the
        // popup. A stored 0 or a time of 0 skips the wait.
        if (timestamp != 0 && Integer.parseInt(min) != 0) {
            long current = System.currentTimeMillis() / 1000;
            if ((current - timestamp) < Integer.parseInt(min)) return false;
        }

        try {
            // The per-page value "webview" opens the URL inside the app. Any other value except
            // "false", which returned earlier, launches an external intent.
            if (show.equalsIgnoreCase("webview")) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                Fragment frag = new WebViewFragment();
                frag.setArguments(bundle);
                // The activity must implement UserInfo. A ClassCastException here is caught by the
                // outer catch.
                UserInfo userInfo = (UserInfo)act;
                userInfo.showFragment(frag,false);
            } else {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (url.startsWith("http") || url.startsWith("googlechrome")) {
                        intent.setPackage("com.android.chrome");
                    } else if (url.startsWith("market")) {
                        intent.setPackage("com.android.vending");
                    }
                    try {
                        // For the "connect" page the launch is posted 1000 ms later on a Handler
                        // tied to the calling thread's looper. The package is forced to the
                        // browser whatever the scheme, and failures inside the runnable are only
                        // printed because they happen after this try has finished.
                        if(page.equalsIgnoreCase("connect")) {
                            // on connect the page is opened in Chrome after a short delay
                            new Handler().postDelayed(() -> {
                                                        try {
                                                            intent.setPackage("com.android.chrome");
                                                            act.startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }, 1000);
                        } else {
                            act.startActivity(intent);
                        }
                    } catch (android.content.ActivityNotFoundException e) {
                        // Clearing the package lets the system pick any app that handles the URL.
                        intent.setPackage(null);
                        act.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The report and the new "popup" timestamp are written after every display attempt,
        // including one that failed, and that timestamp starts the next interval.
        ReportSender reportSender = new ReportSender();
        reportSender.reportUrl(config, url);
        try {
            long shownAt = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("popup", shownAt);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Only the "admob" setting shows the connect interstitial; other values and null do nothing.
     */
    public final void showConnectAd(Activity context) {
        String setting = JsonConfig.getSetting("connect_time");
        if (setting == null)return;
        switch (setting) {
            case "admob":
                AdManager.showConnectInterstitial(context);
                break;
        }
    }

    /**
     * Like tryShowConnectAd, this returns true for any non-null setting, but here the exit ad is
     * loaded whatever the setting's value.
     */
    public final boolean tryShowExitAd(Activity context) {
        String setting = JsonConfig.getSetting("exit_connect_time");
        if (setting == null)return false;

            new AdManager(context.getApplicationContext()).loadExitAd(context.getApplicationContext());

        return true;
    }

    public final void showExitAd(Activity context) {
        String setting = JsonConfig.getSetting("exit_connect_time");
        if (setting == null)return;

            // A null activity or application context skips the exit ad.
            if(context == null)return;
            if(context.getApplicationContext() == null)return;

            AdManager.showExitAd(context);
    }

}
