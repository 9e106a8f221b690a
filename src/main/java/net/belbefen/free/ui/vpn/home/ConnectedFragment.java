/*
 * Screen shown after a VPN connects: it inflates its layout, may show a rating prompt and a promo
 * banner gated by counters in the "timers" preferences, and starts a PingTask in the background.
 * PingTask times HTTP HEAD requests against up to three configured URLs, then onPostExecute may
 * wait for an exit interstitial before showResult draws either the connected state with a ping
 * value or the failed state. In the connected state showResult schedules a timed disconnect job;
 * in the failed state it broadcasts a "connectionState" intent. rootView, menuButton and pingMs
 * are shared between the fragment and the task, so onCreateView must assign the views before the
 * task is started.
 */
package net.belbefen.free.ui.vpn.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.plus.vpn.free.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ads.AdManager2;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.DelayedTasks;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.MyWorker;
import net.belbefen.free.util.StoreLauncher;

public class ConnectedFragment extends Fragment {

    /**
     * Assigned in onCreateView; showResult looks up every result view through it, so it must be
     * set before the ping task finishes.
     */
    View rootView = null;
    /**
     * Made visible by showResult once the check ends; a click pops the back stack.
     */
    ImageButton menuButton;
    JsonConfig settings = null;
    /**
     * Written on the background thread by checkConnection and read on the main thread by
     * showResult; it stays -1 when every ping attempt fails.
     */
    int pingMs = 500; // Will keep a default ping time

    // Times an HTTP HEAD request to the url; -1 on failure
    public static int measureLatency(String url, int timeoutMillis) {
        // Both timeouts apply separately, so a slow host can take up to about twice timeoutMillis
        // before -1 is returned; MalformedURLException is an IOException and also yields -1.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("HEAD");

            // Only getResponseCode is timed, which covers connecting plus the request and response
            // headers; e.g. 1000 before and 1180 after gives 180.
            long start = System.currentTimeMillis();
            connection.getResponseCode();
            long end = System.currentTimeMillis();

            return (int) (end - start);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Clicking the banner stores the current time in seconds under "connected_banner" in "timers",
     * the same key shouldShowBanner reads for its cooldown, so a click restarts the wait before
     * the banner appears again.
     */
    private void openLink(String url) {
        try {
            Context context = getContext();
            try {
                long now = System.currentTimeMillis() / 1000;
                SharedPreferences prefs = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("connected_banner", now);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = "";
            // "http" and "googlechrome" links are pinned to Chrome and "market" links to the Play
            // Store; any other scheme is left for the system to resolve.
            if (url.startsWith("http") || url.startsWith("googlechrome")) {
                packageName = "com.android.chrome";
                intent.setPackage(packageName);
            } else if (url.startsWith("market")) {
                packageName = "com.android.vending";
                intent.setPackage(packageName);
            }

            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If the pinned app is missing, the package is cleared and the intent retried with
                // any handler; a failure of this retry falls to the outer catch.
                intent.setPackage(null);
                getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gates are checked in order: "status" enabled, "even_odd" parity of open_counts, open_counts
     * at least "after", then the "time" cooldown in seconds; any exception returns false. Example:
     * open_counts 5, even_odd "odd", after 3, time 3600, last click 1000 s ago gives false at the
     * cooldown.
     */
    private static boolean shouldShowBanner(String bannerId, Context context, JsonConfig settings){
        try {
            SharedPreferences prefs = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            // Check if banner is enabled in settings
            if (!JsonConfig.getNestedBoolean("admob", bannerId, "status")) return false;

            // Check count
            int openCounts = prefs.getInt("open_counts", 0);
            String evenOdd = JsonConfig.getNestedString("admob", bannerId, "even_odd");
            // Parity applies only for "even" or "odd"; any other value imposes none.
            if (evenOdd.equalsIgnoreCase("even") && openCounts % 2 != 0) {
                return false;
            }
            else if (evenOdd.equalsIgnoreCase("odd") && openCounts % 2 == 0) {
                return false;
            }
            if (openCounts < JsonConfig.getNestedInt("admob", bannerId, "after")) return false;

            // Check time
            int limitTimeSeconds = JsonConfig.getNestedInt("admob", bannerId, "time");
            // Zero means no click has been recorded by openLink.
            Long lastShownTime = prefs.getLong(bannerId, 0);
            // A zero time limit or no recorded click skips the cooldown and allows the banner.
            if(lastShownTime != 0 && limitTimeSeconds != 0) {
                Long currentTime = System.currentTimeMillis() / 1000;
                // Example: time 3600 and last shown 4000 s ago gives 4000 >= 3600, so true.
                if ( (currentTime - lastShownTime) >= limitTimeSeconds) {
                    return true;
                }else {
                    return false;
                }
            }
            // Never shown or no time limit
            return true;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raw AsyncTask: doInBackground runs checkConnection off the main thread and onPostExecute
     * gets its Boolean on the main thread.
     */
    public final class PingTask extends AsyncTask {

        private Boolean checkConnection() {
            try {
                // If always_connect is true, skip the check and use a random ping
                if (JsonConfig.getAppString("always_connect").equalsIgnoreCase("true")) {
                    pingMs = new Random().nextInt(200);
                    return true;
                }

                // Measures ping times for list of 3 URLs. On the first success method is true.
                pingMs = measureLatency(JsonConfig.getAppString("ping_url_1"), JsonConfig.getAppInt("ping_timeout")); // Try Server1.
                if (pingMs == -1) {
                    if (!"-1".equals(JsonConfig.getAppString("ping_url_2"))) { // Try Server2 unless its url is "-1"
                        pingMs = measureLatency(JsonConfig.getAppString("ping_url_2"), JsonConfig.getAppInt("ping_timeout"));
                        if (pingMs == -1) {
                            if (!"-1".equals(JsonConfig.getAppString("ping_url_3"))) {
                                pingMs = measureLatency(JsonConfig.getAppString("ping_url_3"), JsonConfig.getAppInt("ping_timeout"));
                                if (pingMs == -1) {
                                    return false;
                                } else return true;
                            } else return false;
                        } else return true;
                    } else return false;
                } else return true;
            } catch (Exception e) {
                // Any exception, such as reading the config, counts as no connection.
                return false;
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return checkConnection();
        }

        private void showResult(Boolean type) {
            // The result can arrive after the fragment is detached, so the views and context are
            // not touched then.
            if (getHost() == null || getActivity() == null || getContext() == null) {
                return;
            }
            menuButton.setVisibility(View.VISIBLE);
            if (type) {
                // Cancels all of the app's WorkManager work, not only "VPN_JOB", before the new
                // job, so a reconnect restarts the disconnect timer instead of adding a second
                // one.
                WorkManager.getInstance(getContext()).cancelAllWork();
                int cut_time = JsonConfig.getAppInt("disconnect_after_time");
                // Zero disables auto-disconnect; e.g. 3600 makes MyWorker run about an hour later.
                if (cut_time != 0) {
                    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MyWorker.class)
                            .setInitialDelay(cut_time, TimeUnit.SECONDS); // initial delay in seconds
                    builder.addTag("VPN_JOB"); // tag of this job
                    OneTimeWorkRequest workRequest = builder.build();
                    WorkManager.getInstance(getContext()).enqueue(Collections.singletonList(workRequest));
                }
                LottieAnimationView animationView = rootView.findViewById(R.id.lottie_connected);
                animationView.setAnimation("checked.json");
                animationView.playAnimation();
                // Example: a measured 180 ms is shown as 90.
                pingMs = pingMs / 2; // the shown ping is halved
                TextView text = rootView.findViewById(R.id.OK_CONNECTION_TEXT);
                Button button = rootView.findViewById(R.id.rwrd_btn);
                text.setText(JsonConfig.getLang("text-5"));
                text.setVisibility(View.VISIBLE);
                text = rootView.findViewById(R.id.CHECK_CONNECTION_TEXT);
                text.setVisibility(View.GONE);
                text = rootView.findViewById(R.id.PING);
                text.setText(JsonConfig.getLang("text-19") + " :  " + pingMs + JsonConfig.getLang("text-20"));
                text.setVisibility(View.VISIBLE);
                // The literal string "null" hides the reward button, but it keeps its layout space
                // and still gets its text and listener.
                if (JsonConfig.getLang("text-23").equalsIgnoreCase("null")) {
                    button.setVisibility(View.INVISIBLE);
                }
                else {
                    button.setVisibility(View.VISIBLE);
                }
                button.setText(JsonConfig.getLang("text-23"));
                // Clicking shows a rewarded ad and sets the BAD_CONNECTION_TEXT text.
                button.setOnClickListener((view) -> {
                    Activity activity = getActivity();
                    AdManager rewardAdManager = new AdManager(activity.getApplicationContext());
                    rewardAdManager.showRewardedAd(activity);
                    TextView badText = rootView.findViewById(R.id.BAD_CONNECTION_TEXT);
                    badText.setText(JsonConfig.getLang("text-24"));
                });
                button.getBackground().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                AdManager2 adManager2 = new AdManager2(new JsonConfig());
                adManager2.showExitAd(getActivity());
            } else {
                LottieAnimationView animationView = rootView.findViewById(R.id.lottie_connected);
                animationView.setAnimation("not_connect.json");
                animationView.playAnimation();
                TextView text = rootView.findViewById(R.id.BAD_CONNECTION_TEXT);
                text.setText(JsonConfig.getLang("text-6"));
                text.setVisibility(View.VISIBLE);
                text = rootView.findViewById(R.id.CHECK_CONNECTION_TEXT);
                text.setVisibility(View.GONE);
                // Failure branch: local receivers get type -150 plus the stored disconnect_arg,
                // which defaults to 0.
                int disconnect_arg = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("disconnect_arg", 0);
                Intent intent = new Intent("connectionState");
                intent.putExtra("type", -150);
                intent.putExtra("disconnect_arg", disconnect_arg);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                AdManager2 adManager2 = new AdManager2(new JsonConfig());
                adManager2.showExitAd(getActivity());
            }
        }

        @Override
        protected final void onPostExecute(Object res) {
            // Nothing runs if the fragment was detached while pinging.
            if (getHost() != null && getActivity() != null) {
                AdManager2 adManager = new AdManager2(new JsonConfig());
                if (AdManager2.shouldShowAd("exit_connect_time", getContext(), new JsonConfig())) {
                    if (AdManager.exitInterstitial == null) {
                        // When the exit ad is due but not loaded, it is checked three times, each
                        // time/3 apart; e.g. load_ad_timeout 9000 gives checks at 3000, 6000 and
                        // 9000 in DelayedTask's units.
                        int time = (JsonConfig.getAppInt("load_ad_timeout") / 3);
                        // Check for the loaded ad up to three times before showing the result
                        new DelayedTasks.DelayedTask(() -> {
                            if (AdManager.exitInterstitial != null) {
                                // If the fragment lost its host during the wait, null is passed as
                                // the activity.
                                adManager.showExitAd(getHost() == null ? null : getActivity());
                                showResult((Boolean) res);
                            } else
                                new DelayedTasks.DelayedTask(() -> {
                                    if (AdManager.exitInterstitial != null) {
                                        adManager.showExitAd(getHost() == null ? null : getActivity());
                                        showResult((Boolean) res);
                                    } else
                                        new DelayedTasks.DelayedTask(() -> {
                                            // The third attempt calls the exit ad whether or not
                                            // the interstitial has loaded, and always shows the
                                            // result.
                                            adManager.showExitAd(getHost() == null ? null : getActivity());
                                            showResult((Boolean) res);
                                        }, time);
                                }, time);
                        }, time);
                        // The delayed chain shows the result itself, so returning here prevents a
                        // second immediate showResult.
                        return;
                    } else {
                        adManager.showExitAd(getActivity());
                    }
                }
                // Reached when no exit ad is due or the interstitial was already loaded and shown.
                showResult((Boolean) res);
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // Every time the view is torn down an exit ad is requested, before the superclass cleanup.
        new AdManager2(new JsonConfig()).showExitAd(getActivity());
        super.onDestroyView();
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and menuButton are set before the ping task starts, since showResult relies on
        // both.
        rootView = inflater.inflate(R.layout.fragment_connected, container, false);
        menuButton = rootView.findViewById(R.id.cmenuBtn);
        menuButton.setOnClickListener(v -> {
            // The shared back-stack counter is decreased before the pop so it matches the fragment
            // manager.
            UserInfo.backStackCount--;
            // pop the back stack
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        });
        // Rating prompt on the configured launch count
        settings = new JsonConfig();
        // The prompt shows only when the stored count equals the configured one; the outer check
        // fails only when both are -1. Example: review_lunch_count 3 and lunch_count 3 shows it
        // and stores 4, so this fragment will not show it again.
        int reviewLaunchCount = JsonConfig.getAppInt("review_lunch_count");
        SharedPreferences pref = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
        int launchCount = pref.getInt("lunch_count", 0);
        RatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
        LinearLayout ratingDx = rootView.findViewById(R.id.ratingDx);
        if (reviewLaunchCount != -1 || launchCount != -1) {
            if ( launchCount ==  reviewLaunchCount) {
                ratingDx.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("lunch_count", (launchCount + 1));
                editor.apply();
                // Any rating change opens the "google_play" store link.
                ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> { // Open the store page after the rating
                    String storeLink = JsonConfig.getAppString("google_play");
                    StoreLauncher.openStore(storeLink, getActivity());
                });
            } else {
                ratingDx.setVisibility(View.INVISIBLE);
            }
        } else {
            ratingDx.setVisibility(View.INVISIBLE);
        }
        TextView text = rootView.findViewById(R.id.CHECK_CONNECTION_TEXT);
        text.setText(JsonConfig.getLang("text-4"));
        // Started after the views are found; on failure pingMs ends at -1 and the failed state is
        // shown.
        PingTask pingTask = new PingTask();
        pingTask.execute();
        // The banner's image, button and whole layout all open the same configured URL through
        // openLink.
        if(shouldShowBanner("connected_banner", getContext(), settings)) {
            LinearLayout layoutBanner = rootView.findViewById(R.id.connected_banner);
            layoutBanner.setVisibility(View.VISIBLE);
            ImageView image = rootView.findViewById(R.id.icon);
            Glide.with(getActivity().getApplicationContext())
                    .load(JsonConfig.getNestedString("admob", "connected_banner", "image"))
                    .into(image);
            image.setClipToOutline(true);
            TextView textView = rootView.findViewById(R.id.text1);
            textView.setText(JsonConfig.getLang("text-7"));
            textView = rootView.findViewById(R.id.text2);
            textView.setText(JsonConfig.getLang("text-8"));
            Button button = rootView.findViewById(R.id.button);
            button.setText(JsonConfig.getLang("text-9"));
            button.setOnClickListener((view) -> {
                openLink(JsonConfig.getNestedString("admob", "connected_banner", "url"));
            });
            image.setOnClickListener((view) -> {
                openLink(JsonConfig.getNestedString("admob", "connected_banner", "url"));
            });
            layoutBanner.setOnClickListener((view) -> {
                openLink(JsonConfig.getNestedString("admob", "connected_banner", "url"));
            });
        }
        // Show the connect ad if no popup was shown
        AdManager2 adManager = new AdManager2(settings);
        // The connect ad is shown only when showPopup returns false for "connect".
        if (!adManager.showPopup(getActivity(), "connect")) {
            adManager.showConnectAd(getActivity());
        }
        return rootView;
    }
}
