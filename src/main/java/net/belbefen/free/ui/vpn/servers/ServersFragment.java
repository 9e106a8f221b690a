/*
 * Shows the server list for two tabs, main types "1" and "2", built from JsonConfig.getConns() and
 * filtered by the saved vpn_type. onCreateView inflates the layout, wires the tabs, back and
 * reload buttons, then calls showLoading and setupList. Each tab change clears the list and
 * rebuilds it after 1000 ms. Reload posts locale, time zone and native sp data to a saved address,
 * decodes the reply with the native sd method into a new JsonConfig, broadcasts type -200 and
 * rebuilds tab "1". A pick in the adapter comes back through the static ServerAdapter listener,
 * which broadcasts a connectionState intent and leaves through closeScreen.
 */
package net.belbefen.free.ui.vpn.servers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.plus.vpn.free.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ads.AdManager2;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.AddressSwitcher;
import net.belbefen.free.util.DelayedTasks;
import net.belbefen.free.util.JsonConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersFragment extends Fragment {
    View rootView;
    RecyclerView serversList;
    TabLayout tabLayout;
    /**
     * Holds "1" or "2" as the main_type to list. It starts from the "type" argument, then tab
     * changes and a successful reload overwrite it.
     */
    String serverType;
    /**
     * The list last handed to the adapter. loadServers clears it in place before building a new
     * one, so an adapter still holding it sees it empty.
     */
    ArrayList<Server> servers;
    /**
     * Assigned by showLoading, so showLoading must run before setupList, which hands it to the
     * adapter and hides it after the delay.
     */
    private ProgressBar progressBar;
    ImageButton reloadButton;
    ServerAdapter adapter;
    private ImageButton backButton;

    static {
        try {
            System.loadLibrary("AESEN");
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        try {
            System.loadLibrary("ded");
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list for one main_type. For "1" it is prepended by a synthetic
     * smart-selection entry (index -1, id "AUTO"). It also empties the current servers list, so
     * anything still holding that list sees it empty.
     */
    private ArrayList<Server> loadServers(String type) {
        ArrayList<Server> serverList = new ArrayList<>();
        // Server.index gets the position i in this JSON array, not the position in the returned
        // list; the AUTO entry uses -1.
        JSONArray jsonArray = JsonConfig.getConns();
        if (type.equalsIgnoreCase("1")) {
            Server auto = new Server("SMART SELECTION", "Auto", "", "smart", -1, 5, "AUTO");
            serverList.add(auto);
        }
        if (servers != null) {
            servers.clear();
        }
        // vpn_type comes from the "timers" preferences. "all" keeps every entry; any other value
        // keeps only entries whose "no" equals it, so "3" keeps only entries with "no":"3".
        String vpnType = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE).getString("vpn_type", "all");

        for (int i = 0; i < jsonArray.length(); i++) {
            // An entry that lacks a key or has a non-integer "s" throws JSONException and is
            // skipped; the remaining entries are still read.
            try {
                JSONObject serverObject = jsonArray.getJSONObject(i);
                if ((vpnType.equals("all") || vpnType.equals(serverObject.getString("no")))) {
                    if (serverObject.getString("main_type").equalsIgnoreCase(type)) {
                        // "type" decides the free flag, "s" gives the speed and "no" becomes the
                        // server id.
                        Server server = new Server(serverObject.getString("name"), serverObject.getString("country"),
                                serverObject.getString("address"), serverObject.getString("type"), i, serverObject.getInt("s"),
                                serverObject.getString("no"));
                        serverList.add(server);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }

    private void closeScreen() {
        try {
            // UserInfo.backStackCount is decremented even when the pop below does not happen.
            UserInfo.backStackCount--;
            if (servers != null) {
                servers.clear();
            }
            servers = null;
            FragmentManager manager = getActivity().getSupportFragmentManager();
            boolean isPopped = true;
            // The fragment manager pops only when it exists and its state is not saved.
            if (manager != null && !manager.isStateSaved())
                isPopped = false;

            // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry on the
            // back stack.
            if (!isPopped) {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops list, views, adapter and the static ServerAdapter listener before super.onDestroyView(), so the
     * static listener no longer holds this fragment.
     */
    @Override
    public final void onDestroyView() {
        if (servers != null) {
            servers.clear();
            servers = null;
        }
        if (serversList != null) {
            serversList.removeAllViews();
        }
        if (adapter != null) {
            adapter = null;
        }

        ServerAdapter.clearListener();
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_servers, container, false);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        // The arguments must carry "type". "2" opens on the second tab and any other value opens
        // on the first.
        serverType = getArguments().getString("type");
        // Label the two tabs already present in the layout
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        firstTab.setText(JsonConfig.getLang("text-1"));
        TabLayout.Tab secondTab = tabLayout.getTabAt(1);
        secondTab.setText(JsonConfig.getLang("text-2"));
        // The selected and reselected handlers do the same thing: clear the list, drop the
        // adapter, remove the row views, set serverType from the tab position and rebuild after
        // 1000 ms. A position other than 0 or 1 leaves the list emptied and never rebuilt.
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                servers.clear();
                adapter = null;
                serversList.removeAllViewsInLayout();
                if (tab.getPosition() == 0) {
                    serverType = "1";
                    showLoading(rootView);
                    // setupList reads serverType when it runs, not when it is posted. If two tab
                    // changes land within 1000 ms, both delayed runs build the later type.
                    new Handler().postDelayed(() -> {
                        if(rootView == null)
                            return;
                        setupList(rootView);
                    }, 1000);
                } else if (tab.getPosition() == 1) {
                    serverType = "2";
                    showLoading(rootView);
                    new Handler().postDelayed(() -> {
                        if(rootView == null)
                            return;
                        setupList(rootView);
                    }, 1000);
                }
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab rebuilds the same type, so it acts as a refresh.
                servers.clear();
                adapter = null;
                serversList.removeAllViewsInLayout();
                if (tab.getPosition() == 0) {
                    serverType = "1";
                    showLoading(rootView);
                    new Handler().postDelayed(() -> {
                        if(rootView == null)
                            return;
                        setupList(rootView);
                    }, 1000);
                } else if (tab.getPosition() == 1) {
                    serverType = "2";
                    showLoading(rootView);
                    new Handler().postDelayed(() -> {
                        if(rootView == null)
                            return;
                        setupList(rootView);
                    }, 1000);
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        // Moves the tab indicator to match serverType; the list itself is built by the setupList
        // call below.
        if (serverType.equalsIgnoreCase("2")) {
            tabLayout.setScrollPosition(1, 0, true);
        } else {
            tabLayout.setScrollPosition(0, 0, true);
        }
        // showLoading has to come first because it assigns progressBar, which setupList uses.
        showLoading(rootView);
        setupList(rootView);

        backButton = rootView.findViewById(R.id.backBtn);
        backButton.setOnClickListener((view) -> closeScreen());

        reloadButton = rootView.findViewById(R.id.reload);
        // Reload: the button stays disabled until a successful response or a failed request
        // re-enables it. An unsuccessful response leaves it disabled.
        reloadButton.setOnClickListener((view) -> {
            if (getActivity() == null)
                return;
            ServersFragment.this.getActivity().runOnUiThread(() -> {
                reloadButton.setEnabled(false);
                reloadButton.setActivated(false);
                Toast.makeText(getContext(), "Refreshing ...", Toast.LENGTH_SHORT).show();
            });

            // The outer thread only builds the user-agent array and starts the inner thread that
            // does the request work.
            new Thread(() -> {
                final String[] userAgents = {"Mozilla/5.0 (compatible; MSIE 5.0; Windows 95; Trident/4.1)", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/5330 (KHTML, like Gecko) Chrome/36.0.826.0 Mobile Safari/5330", "Mozilla/5.0 (iPhone; CPU iPhone OS 8_2_1 like Mac OS X; en-US) AppleWebKit/535.49.3 (KHTML, like Gecko) Version/4.0.5 Mobile/8B115 Safari/6535.49.3", "Opera/9.53 (Windows NT 4.0; sl-SI) Presto/2.11.341 Version/10.00", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 5.2; Trident/3.1)", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.164 Safari/537.36 (211ef1f8-b50b-4dab-9536-c9c9e711a6a8)", "Mozilla/5.0 (Linux; Android 9; Flare_S8_Pro Build/PPR1.180610.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/79.0.3945.116 Mobile Safari/537.36 [FB_IAB/Orca-Android;FBAV/361.0.0.7.107;]", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.72 Safari/537.36 RuxitSynthetic/1.0 v6007919571099633916 t4171297756416412358 ath259cea6f altpriv cvcv=2 smf=0"};

                new Thread(() -> {
                    // The native sp method produces the text sent in the "data" form field.
                    final String data = sp(getContext());
                    // Built by string concatenation: version "5", the package name, the lowercased
                    // language of the first system locale (the locale field before Android N) and
                    // the default time zone ID, such as "en" and "Europe/Berlin".
                    final String info = "{\"update\":\"ok\",\"version\":\"5\" " +
                            ", \"name\":\"com.plus.vpn.free\" " +
                            ",\"local\":\"" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0) : Resources.getSystem().getConfiguration().locale).getLanguage().toLowerCase() + "\" " +
                            ",\"tz\":\"" + TimeZone.getDefault().getID() + "\"}";
                    final OkHttpClient httpClient = new OkHttpClient();
                    final FormBody.Builder formBuilder = new FormBody.Builder()
                            .add("information", info)
                            .add("data", data);
                    final FormBody formBody = formBuilder.build();
                    try {
                        Request.Builder builder = new Request.Builder();
                        AddressSwitcher addressSwitcher = new AddressSwitcher();
                        // The address comes from the "twich_address_5" preferences and falls back
                        // to AddressSwitcher.mainAddress. If HttpUrl.get throws on a malformed
                        // URL, the outer catch prints it and the reload button stays disabled.
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("twich_address_5", Context.MODE_PRIVATE);
                        String savedAddress = sharedPreferences.getString("address", addressSwitcher.mainAddress);
                        HttpUrl url = HttpUrl.get(savedAddress);
                        builder.url(url);
                        builder = builder.header("Cache-Control", "no-cache");
                        // nextInt(0, 6) returns an index from 0 to 5.
                        builder = builder.addHeader("User-agent", userAgents[kotlin.random.Random.Default.nextInt(0, 6)]);
                        builder = builder.header("Content-Type", "text/html");
                        builder = builder.method("POST", formBody);
                        final Request request = builder.build();
                        // enqueue runs the callbacks on an OkHttp worker thread, so every view
                        // change below is posted with runOnUiThread.
                        httpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public final void onResponse(Call call, Response response) throws IOException {
                                // Nothing is done unless the response is successful, and the fragment must
                                // still have its activity.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    return;
                                }
                                if (ServersFragment.this.getActivity() == null) {
                                    response.close();
                                    return;
                                }
                                // The whole body is read into a string before the response is
                                // closed.
                                String responseData = response.body().string();
                                response.close();
                                response.body().close();
                                if (rootView == null)
                                    return;
                                // The native decoder takes the payload as first quarter, second quarter and the rest
                                int quarter = responseData.length() / 4;
                                String part1 = responseData.substring(0, quarter);
                                String part2 = responseData.substring(quarter, quarter * 2);
                                String part3 = responseData.substring(quarter * 2);

                                String finalData = ServersFragment.this.sd(part1, part2, part3, ServersFragment.this.getContext());
                                // The new JsonConfig is not kept in a variable; the code below
                                // reads configuration only through JsonConfig's static getters.
                                new JsonConfig(finalData, (byte) 0);
                                // The raw reply, not the decoded text, is saved under "bytecode".
                                ServersFragment.this.getActivity().getSharedPreferences("bytecode", Context.MODE_PRIVATE)
                                        .edit().putString("bytecode", responseData).apply();

                                // Sends connectionState with type -200 to local receivers after
                                // the new configuration is in place.
                                Intent intent = new Intent("connectionState");
                                intent.putExtra("type", -200);
                                LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                                        .sendBroadcast(intent);

                                if (ServersFragment.this.getActivity() == null)
                                    return;

                                ServersFragment.this.getActivity().runOnUiThread(() -> {
                                    reloadButton.setEnabled(true);
                                    reloadButton.setActivated(true);
                                    // Switches to type "1" and tab 0 whatever tab was open, so the
                                    // rebuilt list is always the first tab's.
                                    serverType = "1";
                                    tabLayout.setScrollPosition(0, 0, true);
                                    if (serversList == null)
                                        return;
                                    showLoading(rootView);
                                    serversList.setVisibility(View.GONE);
                                    // After 500 ms setupList runs, and setupList waits another
                                    // 1000 ms before it attaches the layout manager and hides the
                                    // spinner.
                                    new Handler().postDelayed(() -> {
                                        if (rootView == null)
                                            return;
                                        if (getActivity() == null)
                                            return;
                                        getActivity().runOnUiThread(() -> {
                                            setupList(rootView);
                                            serversList.setVisibility(View.VISIBLE);
                                        });
                                    }, 500);
                                });
                            }

                            @Override
                            public final void onFailure(Call call, IOException e) {
                                try {
                                    e.printStackTrace();
                                    if (ServersFragment.this.getActivity() != null)
                                        ServersFragment.this.getActivity().runOnUiThread(() -> {
                                            reloadButton.setEnabled(true);
                                            reloadButton.setActivated(true);
                                        });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Errors raised while building or enqueuing the request land here and
                        // leave the reload button disabled.
                        e.printStackTrace();
                    }
                }).start();
            }).start();
        });
        // After 500 ms the server-list message is shown only when shouldShowMessage allows the
        // "open_servers_msg" key.
        new DelayedTasks.DelayedTask(() -> {
            if (shouldShowMessage("open_servers_msg", getContext(), new JsonConfig())) {

                // Title, message and button text all come from JsonConfig language keys.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom).create();
                alertDialog.setTitle(JsonConfig.getLang("text-16"));
                alertDialog.setMessage(JsonConfig.getLang("text-17"));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, JsonConfig.getLang("text-18"), (dialog, which) -> dialog.dismiss());
                // Dismissal stores the current time in seconds under "open_servers_msg".
                // shouldShowMessage reads this value for its time limit.
                alertDialog.setOnDismissListener(dialog -> {
                    Context context = getContext();
                    try {
                        SharedPreferences pref = context.getSharedPreferences(
                                "timers", Context.MODE_PRIVATE);
                        long current = System.currentTimeMillis() / 1000;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("open_servers_msg", current);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                alertDialog.show();
            }
        }, 500);
        try {
            // An ad failure is printed and does not stop the view from being returned.
            new AdManager2(new JsonConfig()).tryShowConnectAd(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    void showLoading(View view) {
        // Sets the progressBar field. The serversList here is a local lookup by id and leaves the
        // field unchanged.
        progressBar = view.findViewById(R.id.progress_bar_servers);
        progressBar.setVisibility(View.VISIBLE);
        RecyclerView serversList = view.findViewById(R.id.serversList);
        serversList.setVisibility(View.GONE);
    }

    void setupList(View view) {
        try {
            // The saved "current_server" from "app_pref", defaulting to 0, is passed to the
            // adapter.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            // loadServers clears the previous list before this field points to the new one.
            servers = loadServers(serverType);
            adapter = new ServerAdapter(getContext(), servers, sharedPreferences.getInt("current_server", 0), progressBar);
            // The listener is static and replaced on every setupList call, so only the latest
            // list's events reach this fragment; onDestroyView clears it.
            ServerAdapter.setListener(json -> {
                Intent intent = new Intent("connectionState");
                intent.putExtra("type", 10);
                try {
                    // The JSON must contain "text". "smart" takes the dialog path, and any other
                    // value broadcasts type 10 and closes at once. A parse error is printed and
                    // nothing else happens.
                    JSONObject object = new JSONObject(json);
                    if (object.getString("text").equalsIgnoreCase("smart")) {
                        getActivity().runOnUiThread(() -> {
                            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogView = layoutInflater.inflate(R.layout.best_server_pick_dialog, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(dialogView);
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            ProgressBar loadingBar = dialogView.findViewById(R.id.progressBar5);
                            // Runs off the UI thread. If a banner loaded, it sleeps 5500 ms so the
                            // dialog stays up. It then stores current_server 0, broadcasts type
                            // 10, dismisses the dialog, destroys the banner and closes the screen
                            // on the UI thread.
                            Runnable r = () -> {
                                AdManager adManager = new AdManager(getActivity().getApplicationContext());
                                boolean hasBanner = adManager.loadSmartConnectBanner(getActivity(), getContext(), dialogView);
                                try {
                                    if (hasBanner)
                                        Thread.sleep(5500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                SharedPreferences sharedPreferences1 = getContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor sharedEditor = sharedPreferences1.edit();
                                sharedEditor.putInt("current_server", 0);
                                sharedEditor.apply();
                                Intent intent1 = new Intent("connectionState");
                                intent1.putExtra("type", 10);
                                getActivity().runOnUiThread(() -> {
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent1);
                                    dialog.dismiss();
                                    AdManager.destroySmartBanner();
                                    closeScreen();
                                });
                            };

                            Thread t = new Thread(r);
                            t.start();
                        });
                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        closeScreen();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            });
            serversList = view.findViewById(R.id.serversList);
            // Clearing the recycled pool stops row views from the previous adapter from being
            // reused by the new one.
            serversList.getRecycledViewPool().clear();
            serversList.setAdapter(adapter);
            Handler handler = new Handler();
            // The layout manager is attached only after 1000 ms, and the list stays hidden until
            // then. The getContext() check skips this when the fragment has no context.
            handler.postDelayed(() -> {
                // The fragment may have lost its context during the delay; in that case the list
                // is left hidden.
                if (getContext() == null) {
                    return;
                }
                serversList.setLayoutManager(new LinearLayoutManager(getContext()));
                progressBar.setVisibility(View.GONE);
                serversList.setVisibility(View.VISIBLE);
            }, 1000);
        } catch (Exception e) {
            // A failure here, such as a null activity, is printed, and the spinner stays visible
            // with no list.
            e.printStackTrace();
        }
    }

    /**
     * Native decoder: it takes the reply split into three pieces plus a context and returns the
     * text that feeds JsonConfig.
     */
    native String sd(String part1, String part2, String part3, Context context);

    /**
     * Native producer of the "data" form field sent on reload.
     */
    private native String sp(Context context);

    /**
     * Returns true only if every gate passes: "status" is true, open_counts matches "even" or
     * "odd" when set, open_counts is at least "after", and at least "time" seconds have passed
     * since the stored dismissal. For example, with after 3, open_counts 4, even_odd "even", time
     * 3600 and a dismissal 1000 seconds ago, the result is false. Any exception also gives false.
     */
    private static boolean shouldShowMessage(String key, Context context, JsonConfig config) {
        try {
            SharedPreferences pref = context.getSharedPreferences("timers", Context.MODE_PRIVATE);

            boolean enabled = JsonConfig.getNestedBoolean("admob", key, "status");
            if (!enabled)
                return false;

            int openCounts = pref.getInt("open_counts", 0);
            String evenOdd = JsonConfig.getNestedString("admob", key, "even_odd");
            if (evenOdd.equalsIgnoreCase("even")) {
                if ((openCounts % 2) != 0) {
                    return false;
                }
            } else if (evenOdd.equalsIgnoreCase("odd")) {
                if ((openCounts % 2) == 0) {
                    return false;
                }
            }
            int after = JsonConfig.getNestedInt("admob", key, "after");
            if (openCounts < after) return false;

            int timeLimit = JsonConfig.getNestedInt("admob", key, "time");
            // 0 means no dismissal has been stored. Either that or a zero time limit skips the
            // elapsed-time check.
            Long pastTime = pref.getLong(key, 0);
            if (pastTime != 0 && timeLimit != 0) {
                return ((System.currentTimeMillis() / 1000L) - pastTime) >= timeLimit;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
