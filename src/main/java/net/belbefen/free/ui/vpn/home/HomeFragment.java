/*
 * Runs the home screen of a VPN client: it shows the connection state, starts connection attempts
 * through the v2ray service manager, and handles disconnects. onCreateView registers
 * connectionReceiver for local "connectionState" broadcasts and builds the screen one way if
 * V2RayVpnService is already running and another way if it is not. A tap on a connected screen
 * goes through toggleConnection, then checkVpnPermission, then startConnection. startConnection
 * imports the selected server's config on a worker thread, starts the service, and checks for a
 * VPN network after connect_delay. The connecting and connected flags, the current_server and
 * disconnect_arg preferences, pendingTimeout and the shared Timer are read and written across
 * these paths, and onStateChanged and resetUi set them back.
 */
package net.belbefen.free.ui.vpn.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.plus.vpn.free.R;
import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.service.V2RayVpnService;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MmkvManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.random.Random;

import net.belbefen.free.ads.AdManager;
import net.belbefen.free.ads.AdManager2;
import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.ui.vpn.apps.ExcludedAppsFragment;
import net.belbefen.free.ui.vpn.servers.ServersFragment;
import net.belbefen.free.util.CountryLookup;
import net.belbefen.free.util.DelayedTasks;
import net.belbefen.free.util.JsonConfig;
import net.belbefen.free.util.NetworkUtil;
import net.belbefen.free.util.ReportSender;
import net.belbefen.free.util.ReviewRequester;
import net.belbefen.free.util.StoreLauncher;

public class HomeFragment extends Fragment {
    /**
     * Holds the inflated fragment_home layout. Every later findViewById goes through it, so code
     * that touches views must run after onCreateView has assigned it.
     */
    private View rootView = null;
    /**
     * Written by the receiver with the byteIn/byteOut strings and by timer tasks with random
     * figures. All three text views are looked up in onCreateView.
     */
    TextView uploadSpeed = null;
    TextView downloadSpeed = null;
    TextView timerText = null;
    /**
     * Becomes true on onStateChanged("CONNECTED") or when onCreateView finds the service running.
     * It decides whether the connect button opens the server list or calls toggleConnection.
     * resetUi and the DISCONNECTED state clear it.
     */
    private boolean connected = false;
    private ImageView connectButton = null;
    /**
     * The JsonConfig instance passed to the ad managers, ReportSender and CountryLookup. A type
     * -200 broadcast replaces it, and onDestroyView nulls it when a timer exists.
     */
    JsonConfig config = null;

    /**
     * The "app_pref" store, assigned in onCreateView. It holds current_server (the selected server
     * index) and disconnect_arg (the token of the current connection).
     */
    SharedPreferences prefs;
    /**
     * Seconds counter advanced once per tick by the tasks in startTimer and shown as hours,
     * minutes and seconds.
     */
    int elapsedSeconds = 0;

    private CircularProgressBar progressBar = null;
    /**
     * Makes the ad logic in onResume run only once for each fragment instance, not on every
     * resume.
     */
    private boolean resumeHandled = false;

    /**
     * The connect-timeout task of the latest attempt. The code disarms it by clearing its runnable
     * field when a connection succeeds, when it is dropped, or when a newer attempt replaces it.
     */
    private DelayedTasks.DelayedTask pendingTimeout;
    /**
     * One java.util.Timer shared by onCreateView and startTimer. startTimer cancels the old one
     * before making a new one. Its tasks run on the timer thread and post all view work with
     * runOnUiThread.
     */
    private Timer timer = null;
    /**
     * True from the start of an attempt in toggleConnection or reconnectServer until CONNECTED,
     * DISCONNECTED or resetUi. A toggle while it is true stops the v2ray core instead of starting
     * another attempt.
     */
    private boolean connecting = false;
    /**
     * Set true in onCreateView and onResume and false in onPause. The delayed check in
     * startConnection reads it to choose between reporting CONNECTED and calling forceStop.
     */
    private Boolean visible = null;
    /**
     * While false, toggleConnection calls AdManager2.onDisconnect before it shows the disconnect
     * dialog. Both dialog buttons set it back to false.
     */
    private Boolean stopRequested = false;

    // this broadcast receiver is used to get connection state values

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            try {
                // A type -200 message rebuilds config from scratch.
                if (intent.getIntExtra("type", 0) == -200) {
                    config = new JsonConfig();
                } else if (intent.getIntExtra("type", 0) == -150) {
                    // Acts only when the token in the intent equals the stored disconnect_arg, so
                    // a token from an earlier connection does nothing. If neither side has a
                    // value, both default to 0 and they match.
                    if (prefs.getInt("disconnect_arg", 0) == intent.getIntExtra("disconnect_arg", 0)) {
                        forceStop();
                    }
                } else if (intent.getIntExtra("type", 1) == 0) {
                    // This test ignores case, but onStateChanged matches only the exact uppercase
                    // strings. The timer is started first so that elapsed time is counting when
                    // the connected UI appears.
                    if (intent.getStringExtra("state").equalsIgnoreCase("connected")) {
                        startTimer(0);
                    }
                    onStateChanged(intent.getStringExtra("state"));
                } else {

                    // For type 10, a stopped service gets a fresh toggle, and a running one is
                    // stopped and connected again through reconnectServer.
                    if (intent.getIntExtra("type", 1) == 10) {
                        if (!isVpnServiceRunning()) {
                            toggleConnection();
                        } else {
                            reconnectServer();
                        }
                    } else if (intent.getIntExtra("type", 1) == 6) {

                    } else {
                        // Any other type is treated as a traffic update. The strings are shown as
                        // they arrive, with no formatting.
                        downloadSpeed.setText(intent.getStringExtra("byteIn"));
                        uploadSpeed.setText(intent.getStringExtra("byteOut"));
                    }


                }
            } catch (Exception err) {
                // Swallows failures such as a null state extra, which throws at equalsIgnoreCase,
                // or views that are not created yet.
                err.printStackTrace();
            }
        }
    };

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        // Set before the ad logic so that a connect check already scheduled in startConnection
        // sees the fragment as visible again.
        visible = true;

        // On first resume, a stopped service leads to the connect ad and a running one to the
        // "back" popup.
        if (!resumeHandled) {
            resumeHandled = true;
            if (!isVpnServiceRunning()) {
                new AdManager2(
                        config
                ).tryShowConnectAd(getActivity());
            } else {
                new AdManager2(config)
                        .showPopup(getActivity(), "back");

            }

        }
        super.onResume();
    }

    // stops the timer and unregisters the state receiver
    @Override
    public final void onDestroyView() {
        // Cancelling the timer stops its tasks from posting to views that are about to be
        // destroyed.
        if (timer != null) {
            timer.cancel();
            config = null;
        }
        Log.d("homeview", "DESTROY");
        // Paired with the registration in onCreateView. Each new view registers again, so skipping
        // this would leave the receiver acting on a dead view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        super.onDestroyView();

    }

    // to build the actual connection

    private void startConnection() {
        // Checked before anything else because the rest of the method and its worker thread call
        // getActivity() without checking for null.
        if (getActivity() == null) return;
        // On Android 13 and later, notification permission is requested here. The result is not
        // awaited and the connection continues either way.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // This runs on a background thread. UI work inside it is posted with runOnUiThread, and
        // the v2ray branches call Looper.prepare/loop so that Handlers can be created on this
        // thread. Looper.loop() blocks until the looper quits after the connect_delay check.
        new Thread(() -> {
            // fallbackIndex ends up as the index whose address was actually used, and the country
            // lookup reads it later. For example, if current_server is 7 and server 7 has no
            // address, index 0 is saved and tried.
            int position = getCurrentServer();
            int fallbackIndex;// if config was null then try another server
            String conf = JsonConfig.getConnString(position, "address");
            String conType = JsonConfig.getConnString(position, "no");
            if (conf == null) {
                fallbackIndex = 0;
                saveCurrentServer(fallbackIndex);
                conf = JsonConfig.getConnString(fallbackIndex, "address");
                conType = JsonConfig.getConnString(fallbackIndex, "no");
                // When index 0 has no address either, the error dialog is shown, the UI is reset,
                // current_server is reset to 0, and the worker thread returns without connecting.
                if (conf == null) {
                    getActivity().runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View alertCustomdialog = inflater.inflate(R.layout.connection_error, null);
                        builder.setView(alertCustomdialog);
                        builder.setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        Button get_server_btn = alertCustomdialog.findViewById(R.id.connection_error_button);
                        TextView connection_error_msg = alertCustomdialog.findViewById(R.id.connection_error_content);
                        connection_error_msg.setText(getString(R.string.server_is_not));
                        // The dialog's button closes it and opens the server list so that the user
                        // can pick another entry.
                        get_server_btn.setOnClickListener(v -> {
                            dialog.dismiss();
                            openServerList();

                        });
                        dialog.show();
                        getActivity().runOnUiThread(() -> resetUi());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("current_server", 0);
                        editor.apply();
                        connectServer();
                    });

                    return;
                }
            } else {
                fallbackIndex = position;
            }


            // Only the "v2ray" and "custom" types go on to start the service. Any other type lets
            // the thread end after the fallback step.
            if (conType.equalsIgnoreCase("v2ray") || conType.equalsIgnoreCase("custom")) {

                if (getActivity() != null) {
                    // The timeout task is created on the UI thread, using the "timeout" setting as
                    // its delay.
                    getActivity().runOnUiThread(() -> {
                        try {
                            // The timeout value is also the duration of the progress animation in
                            // toggleConnection, so both use the same unit.
                            int timeout = JsonConfig.getSettingInt("timeout");
                            Runnable timeoutRunnable = () -> {
                                // When the timeout fires and the service is still not running, the
                                // next index is saved and a new toggle runs 2000 ms later.
                                // saveCurrentServer wraps an index with no address back to 0, so
                                // with servers 0 to 3, a failure on 3 moves to 0. Each catch
                                // repeats the same steps.
                                if (!isVpnServiceRunning())
                                    try {
                                        saveCurrentServer(getCurrentServer() + 1);
                                        getActivity().runOnUiThread(this::connectServer);
                                        connecting = false;
                                        connected = false;
                                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                                        new Handler().postDelayed(() -> toggleConnection(), 2000);
                                    } catch (NullPointerException err) {
                                        err.printStackTrace();
                                        saveCurrentServer(getCurrentServer() + 1);
                                        getActivity().runOnUiThread(this::connectServer);
                                        connecting = false;
                                        connected = false;
                                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                                        new Handler().postDelayed(() -> toggleConnection(), 2000);
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                        saveCurrentServer(getCurrentServer() + 1);
                                        getActivity().runOnUiThread(this::connectServer);
                                        connecting = false;
                                        connected = false;
                                        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                                        new Handler().postDelayed(() -> toggleConnection(), 2000);
                                    }
                            };
                            // The older timeout is disarmed before it is replaced, so that it
                            // cannot also step to the next server while this attempt is running.
                            if (pendingTimeout != null) {
                                pendingTimeout.runnable = null;
                            }
                            pendingTimeout = new DelayedTasks.DelayedTask(timeoutRunnable,
                                    timeout);
                        }
                        catch (NullPointerException err) {
                            err.printStackTrace();
                        }catch (Exception err) {
                            err.printStackTrace();
                        }
                    });



                    // These notifications are cleared before a new connection posts its own.
                    NotificationManagerCompat notif = NotificationManagerCompat.from(getContext());
                    notif.cancelAll();

                    // Kotlin's nextInt(999999) yields 0 to 998,998 inclusive. This token is stored
                    // as disconnect_arg, disconnectServer reads it back, and the receiver's -150
                    // case compares against it.
                    int arg = Random.Default.nextInt(999999);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("disconnect_arg", arg).apply();

                    // encode config

                    if (conType.equalsIgnoreCase("custom")) {
                        ServerConfig config;
                        // For the custom type, the address string is full JSON. It is parsed with
                        // Gson into V2rayConfig for a CUSTOM ServerConfig and also passed to
                        // importConfig. The ServerConfig is then stored under an empty key.
                        config = ServerConfig.Companion.create(EConfigType.CUSTOM);
                        config.setRemarks("1");
                        Gson gson = new Gson();
                        config.setFullConfig(gson.fromJson(conf, V2rayConfig.class));
                        AngConfigManager.INSTANCE.importConfig(conf, "", null);
                        MmkvManager.INSTANCE.encodeServerConfig("", config);
                        // VpnService.prepare returns an Intent only when VPN consent is missing.
                        // checkVpnPermission normally handles that before this point, so here the
                        // thread just returns.
                        if (VpnService.prepare(getActivity().getApplicationContext()) != null) {
                            // permission denied
                            return;
                        }

                        // Stores the display country under "servername" in "kotlin-pref", where
                        // showCountryInfo reads it to pick the flag and label.
                        String country = CountryLookup.getCountry(fallbackIndex, this.config);
                        getActivity().getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).edit().putString("servername", country).apply();
                        V2RayServiceManager.INSTANCE.startV2Ray(getContext());
                        AdManager2 adMan2 = new AdManager2(this.config
                        );
                        // Called from the worker thread. onStateChanged posts its view work
                        // through runOnUiThread, so this is allowed here.
                        onStateChanged("CONNECTING");
                        // Gives this worker thread its own looper. Each new Handler() below binds
                        // to it, so all three delayed posts run on this thread while Looper.loop()
                        // spins.
                        Looper.prepare();
                        // After one second the exit ad is shown on the UI thread, whether or not
                        // the tunnel is up yet.
                        new Handler().postDelayed(() -> getActivity().runOnUiThread(() -> {

                            adMan2.tryShowExitAd(getActivity());
                        }), 1000);
                        // After connect_delay ms there are three cases. If the fragment is visible
                        // and a VPN network exists, CONNECTED is reported and the timer starts. If
                        // it is not visible, the service is stopped. If it is visible but no VPN
                        // network exists yet, nothing happens and the timeout task decides the
                        // outcome.
                        new Handler().postDelayed(() -> {
                            if (visible) {
                                if (isVpnNetworkActive(getContext())) {
                                    onStateChanged("CONNECTED");
                                    startTimer(0);
                                }

                            } else {
                                forceStop();
                                resetUi();
                            }
                        }, JsonConfig.getAppInt("connect_delay"));
                        // The looper quits at whichever is later, one second or connect_delay. For
                        // example, with connect_delay 500, it quits at 1000 ms, after both the 500
                        // ms check and the 1000 ms ad post. With 3000, it quits right after the
                        // check. quitSafely still delivers messages that are already due.
                        new Handler().postDelayed(() -> Looper.myLooper().quitSafely(), Math.max(1000, JsonConfig.getAppInt("connect_delay")));
                        Looper.loop();
                    } else if (conType.equalsIgnoreCase("v2ray")) {
                        // For the v2ray type, the address is a share link or batch text that
                        // importBatchConfig parses. After that, the steps match the custom branch.
                        AngConfigManager.INSTANCE.importBatchConfig(conf, "", true);
                        if (VpnService.prepare(getActivity().getApplicationContext()) != null) {
                            // permission denied
                            return;
                        }

                        AdManager2 adMan2 = new AdManager2(this.config);
                        String country = CountryLookup.getCountry(fallbackIndex, this.config);
                        getActivity().getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).edit().putString("servername", country).apply();
                        V2RayServiceManager.INSTANCE.startV2Ray(getContext());
                        onStateChanged("CONNECTING");
                        Looper.prepare();
                        new Handler().postDelayed(() -> getActivity().runOnUiThread(() -> {
                            adMan2.tryShowExitAd(getActivity());
                        }), 1000);
                        new Handler().postDelayed(() -> {
                            if (visible) {
                                if (isVpnNetworkActive(getContext())) {
                                    onStateChanged("CONNECTED");
                                    startTimer(0);
                                }
                            } else {
                                forceStop();
                                resetUi();
                            }
                        }, JsonConfig.getAppInt("connect_delay"));
                        new Handler().postDelayed(() -> Looper.myLooper().quitSafely(), Math.max(1000, JsonConfig.getAppInt("connect_delay")));
                        Looper.loop();
                    }
                }

            }

        }).start();
    }
    // shows the selected server's country name and flag

    private void showCountryInfo() {
        try {
            // Falls back to "germany" when no server name is stored. The flag URL is the "flags"
            // base, then the ISO code, then ".png". For example, "germany" matches the English
            // name "Germany" and gives base + "de.png".
            String countryName = getActivity().getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).getString("servername", "germany");
            ImageView flag = rootView.findViewById(R.id.image_country);
            String flagUrl = JsonConfig.getAppString("flags");
            RequestBuilder<Drawable> glide = Glide
                    .with(getActivity().getApplicationContext())
                    .load(flagUrl + countryCodeOf(countryName) + ".png")
                    .centerCrop();

            glide.into(flag);
            // Clips the loaded flag to the outline of the ImageView's background shape.
            flag.setClipToOutline(true);
            TextView connStateTV = rootView.findViewById(R.id.text_country);
            connStateTV.setText(countryName.toUpperCase());
            LinearLayout timerBox = rootView.findViewById(R.id.timer_box);
            timerBox.setVisibility(View.VISIBLE);
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    private void openServerList() {

        // Passes type "1" and shows ServersFragment through the host activity. The host must be a
        // UserInfo, or the cast throws ClassCastException.
        UserInfo.backStackCount++;
        Bundle b = new Bundle();
        b.putString("type", "1");
        ServersFragment serversFrag = new ServersFragment();
        serversFrag.setArguments(b);
        UserInfo home = (UserInfo) getActivity();
        home.showFragment(serversFrag, true);

    }

    /**
     * Vibrates for 100 ms when already connected. Then the "connect" popup gets the first chance,
     * and the connect ad is shown only if showPopup returns false.
     */
    private void connectServer() {


        if (connected) {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        }

        AdManager2 ad = new AdManager2(this.config);
        if (ad.showPopup(getActivity(), "connect")) return;


            ad.showConnectAd(getActivity());


    }

    // following functions are for the disconnection process

    private void disconnectServer() {
        // If the "disconnect" popup is shown, the service is stopped right away and no -150 token
        // broadcast is sent.
        AdManager2 ad = new AdManager2(this.config);
        if (ad.showPopup(getActivity(), "disconnect")) {
            forceStop();
            return;
        }
        Activity activity = getActivity();

        Boolean ads = JsonConfig.getNestedBoolean("admob", "disconnect", "status");
        // Reads the token from "app_pref", the same store that prefs points to and that
        // startConnection wrote to.
        int arg = activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("disconnect_arg", 0);
        // Without a disconnect ad, the -150 broadcast is sent directly with the token. With the ad
        // enabled, the token goes to AdManager.showDisconnectAd.
        if (!ads) {
            // This broadcast comes back to this fragment's own connectionReceiver, which calls
            // forceStop when the token matches.
            Intent intent = new Intent("connectionState");
            intent.putExtra("type", -150);
            intent.putExtra("disconnect_arg", arg);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        } else {
            AdManager.showDisconnectAd(activity, arg);

        }
    }

    // return the connection state

    private boolean isConnected() {

        // Equal to isVpnServiceRunning(). The connection state comes from the running-services
        // list, not from the connected flag.
        if (isVpnServiceRunning()) return true;
        return false;
    }

    // requests the VPN permission if needed; returns true when it is already granted

    private boolean checkVpnPermission() {
        // When consent is missing, the system consent screen is launched and false is returned so
        // that the caller stops. The launcher callback then calls startConnection on approval. An
        // exception counts as granted, so the caller goes on.
        try {
            Intent vpnIntent = VpnService.prepare(getContext());
            if (vpnIntent != null) {
                // Permission is not granted yet, request it
                vpnPermissionLauncher.launch(vpnIntent, null);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return true;
    }

    // handle the result
    private ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Check the result here
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // VPN permission granted
                    // Consent granted, so the flow resumes from startConnection, skipping the
                    // checks in toggleConnection that already ran before the prompt.
                    startConnection();
                } else {
                    // VPN permission denied
                    getActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Permission Deny !! ", Toast.LENGTH_SHORT).show());
                    // On denial the screen returns to the disconnected look. resetUi also clears
                    // connecting and connected.
                    getActivity().runOnUiThread(() -> resetUi());
                }
            });

    private void showInternetError() {
        // An error dialog whose only button closes it. It makes no retry.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom).create();
        alertDialog.setTitle("Internet Error");
        alertDialog.setMessage("Please check your internet connection.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Exit", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Returns the saved server index. Returns 0 when none is saved or when prefs is not assigned
     * yet.
     */
    private int getCurrentServer() {
        try {

            int currentServer = prefs.getInt("current_server", 0);
            return currentServer;

        } catch (Exception err) {
            err.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans every ISO 3166 code and compares its English display name with the given name,
     * ignoring case. With no match it returns "", and showCountryInfo then requests base + ".png".
     * A null name also gives "".
     */
    private static String countryCodeOf(String countryName) {
        if (countryName == null) return "";
        String code = "";
        for (String iso : Locale.getISOCountries()) {
            if (countryName.equalsIgnoreCase(new Locale("en", iso).getDisplayCountry())) {
                code = iso;
                break;
            }
        }
        return code.toLowerCase();
    }

    // true if a VPN network is present
    private static boolean isVpnNetworkActive(Context context) {
        // Counts a network only if it uses VPN transport and lacks NOT_VPN. Any VPN on the device
        // passes, not just this app's tunnel.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = connectivityManager.getAllNetworks();

        if (allNetworks == null) {
            return false;
        }

        for (Network network : allNetworks) {
            // getNetworkCapabilities can return null for a network that has just gone away.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An index with no address is stored as 0, which makes stepping past the last server wrap
     * around. For example, if servers exist at 0 to 4, saving 5 stores 0.
     */
    private void saveCurrentServer(int serverNumber) {
        try {

            if (JsonConfig.getConnString(serverNumber, "address") == null) {
                serverNumber = 0;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("current_server", serverNumber);
            editor.apply();
        } catch (Exception err) {
            err.printStackTrace();
        }

    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the receiver and the ad banner, which both use it.
        config = new JsonConfig();
        // Registered on every view creation. onDestroyView unregisters it, so each view gets one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, new IntentFilter("connectionState"));

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must be assigned before any broadcast reaches the receiver, because the -150 case reads
        // it.
        prefs = getActivity().getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        // find views by id and their additional steps
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        AdManager2 adManager = new AdManager2( this.config);
        adManager.loadHomeBanner(getActivity(), rootView);

        progressBar = rootView.findViewById(R.id.circularProgressBar);
        timerText = rootView.findViewById(R.id.textView);

        connectButton = rootView.findViewById(R.id.connect);
        uploadSpeed = rootView.findViewById(R.id.upload_speed);

        // Both counters start at 0 through the transfer_bytes format string until real or
        // generated figures arrive.
        uploadSpeed.setText(getString(R.string.transfer_bytes, 0));
        downloadSpeed = rootView.findViewById(R.id.download_speed);
        downloadSpeed.setText(getString(R.string.transfer_bytes, 0));

        // With the service already running, the connected look is restored here without starting a
        // new attempt.
        if (isConnected()) {
            if (isVpnServiceRunning()) {
                // This timer updates only the speed labels. A later CONNECTED path calls
                // startTimer, which cancels it and starts the elapsed-time display.
                timer = new Timer();
                // shows randomly generated transfer figures every second
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        getActivity().runOnUiThread(() -> {
                            int download = Random.Default.nextInt(1024, 2024);
                            int upload = Random.Default.nextInt(700, 1450);
                            downloadSpeed.setText(requireContext().getResources().getString(R.string.transfer_bytes, download));
                            uploadSpeed.setText(requireContext().getResources().getString(R.string.transfer_bytes, upload));
                        });
                    }
                }, 1000L, 1000L);
                try {
                    // Disarms any earlier timeout so that it cannot move current_server to the
                    // next index while the connection is up.
                    if (pendingTimeout != null) {
                        pendingTimeout.runnable = null;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                try {
                    // The flags are set before showCountryInfo and the UI updates, so the click
                    // handlers already treat the screen as connected.
                    connecting = false;
                    connected = true;
                    showCountryInfo();
                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, 2000L);
                        showCountryInfo();
                        connectButton.setBackground(getResources().getDrawable(R.drawable.ic_checked));
                        TextView connStateTV = rootView.findViewById(R.id.connect_state);
                        connStateTV.setText(getResources().getString(R.string.disconnect_ask));
                        connStateTV.setTextColor(Color.WHITE);
                    });
                } catch (Exception err) {
                    err.printStackTrace();
                }

            } else {
                try {
                    timerText.setText("");
                    timerText.setVisibility(View.VISIBLE);
                    try {
                        if (pendingTimeout != null) {
                            pendingTimeout.runnable = null;
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    connecting = false;
                    connected = true;
                    showCountryInfo();

                    try {
                        String[] separated = "".split(":");
                        int hours = Integer.parseInt(separated[0]);
                        int minutes = Integer.parseInt(separated[1]);
                        int seconds = Integer.parseInt(separated[2]);

                        // Convert hours, minutes, and seconds to seconds
                        final int initialTimeSeconds = hours * 60 * 60 + minutes * 60 + seconds;

                        // Add the initialTimeSeconds value to elapsedSeconds
                        elapsedSeconds += initialTimeSeconds;

                        // Start the timer
                        startTimer(initialTimeSeconds);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }


                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, 2000L);
                        showCountryInfo();
                        connectButton.setBackground(getResources().getDrawable(R.drawable.ic_checked));
                        TextView connStateTV = rootView.findViewById(R.id.connect_state);
                        connStateTV.setText(getResources().getString(R.string.disconnect_ask));
                        connStateTV.setTextColor(Color.WHITE);
                    });
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }

        } else {

            // When not connected, the timer box is hidden and an install report is sent with the
            // current config.
            LinearLayout timerBox = rootView.findViewById(R.id.timer_box);
            timerBox.setVisibility(View.INVISIBLE);
            ReportSender report = new ReportSender();
            report.reportInstall(getContext(), this.config);
        }
        // Open the server list when not connected, otherwise toggle the VPN connection
        connectButton.setOnClickListener(v -> {
            // While disconnected, the button opens the server list. This listener never starts a
            // connection directly.
            if (!connected) {
                openServerList();
            } else {
                toggleConnection();
            }
        });
        // Set the OnClickListener for the linearLayout to open the server list
        LinearLayout linearLayout = rootView.findViewById(R.id.connect_country);
        linearLayout.setOnClickListener(v -> openServerList());
        try {
            LinearLayout connect_container = rootView.findViewById(R.id.linearLayout);
            // On ACTION_DOWN, scaleXBy and scaleYBy add 0.2, so a view at 1.0 grows to 1.2. On
            // ACTION_UP, both scales return to 1.0, and after that 100 ms animation the same
            // decision as the connect button runs. Returning true consumes these events.
            connect_container.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().cancel();
                        v.animate().scaleXBy(0.2f).setDuration(100).start();
                        v.animate().scaleYBy(0.2f).setDuration(100).start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.animate().cancel();
                        v.animate().scaleX(1.0f).setDuration(100).start();
                        v.animate().scaleY(1.0f).setDuration(100)
                                .withEndAction(() -> {
                                    if (!connected) {
                                        openServerList();
                                    } else {
                                        toggleConnection();
                                    }


                                })
                                .start();
                        return true;
                    default:
                        return false;
                }
            });
            // Set the OnClickListener for the serversViewBtn to open the server list
            ImageButton menuBtn = rootView.findViewById(R.id.menuBtn);
            ImageButton serversViewBtn = rootView.findViewById(R.id.serversBtn);
            ImageButton shareBtn = rootView.findViewById(R.id.typeBtn);

            // Opens ExcludedAppsFragment the same way openServerList opens the server list, adding
            // it to the back stack with type "1".
            menuBtn.setOnClickListener(v -> {
                UserInfo.backStackCount++;
                Bundle b = new Bundle();
                b.putString("type", "1");
                ExcludedAppsFragment excludedAppsFrag = new ExcludedAppsFragment();
                excludedAppsFrag.setArguments(b);
                UserInfo home = (UserInfo) getActivity();
                home.showFragment(excludedAppsFrag, true);
            });
            serversViewBtn.setOnClickListener(v -> openServerList());

            // Set the OnClickListener for the shareBtn to share the app

            shareBtn.setOnClickListener(v -> {
                // The "google_play" value is used as the package id in the Play Store link shared
                // by this button.
                String appLink = JsonConfig.getAppString("google_play");
                try {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String shareText = "Let me recommend you this application\n";
                    shareText = shareText + "https://play.google.com/store/apps/details?id=" + appLink;
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, "Choose .."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only on a disconnected start does the app report an open and schedule the review, update
        // and snack checks two seconds later.
        if (!isConnected()) {
            ReportSender report = new ReportSender();
            report.reportAppOpened(getActivity(), this.config);
            Runnable myRunnable = () -> {
                // The fragment may be detached by the time this runs two seconds later.
                if (getContext() == null) return;
                if (getActivity() != null) {

                    try {
                        if (getContext() == null) return;
                        int currentVersion = JsonConfig.getAppInt("version");
                        String appLink = JsonConfig.getAppString("review");
                        int reviewLaunchCount = JsonConfig.getAppInt("review_lunch_count");
                        SharedPreferences sharedPref = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
                        // The launch count goes up only when a "review" setting exists, because
                        // the method returns before saving otherwise. For example, if 2 is stored
                        // and review_lunch_count is 3, the count becomes 3, matches, and triggers
                        // the in-app review request.
                        int launchCount = sharedPref.getInt("lunch_count", 0);
                        launchCount++;
                        if (appLink == null) {
                            return;
                        }
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("lunch_count", launchCount);
                        editor.apply();
                        if (appLink.equalsIgnoreCase("in-app")) {
                            if (reviewLaunchCount == -1 && launchCount == -1) {
                            } else if (launchCount == reviewLaunchCount) {
                                ReviewRequester reviewRequester = new ReviewRequester(getActivity());
                                reviewRequester.requestReview();
                            }
                        }


                        // When the config's "version" is 5 or higher, an update dialog with text
                        // from the config is shown and the snack banner is skipped. Its button
                        // opens the "google_play" store link.
                        if (currentVersion >= 5) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom).create();
                            alertDialog.setTitle(JsonConfig.getLang("text-13"));
                            alertDialog.setMessage(JsonConfig.getLang("text-14"));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, JsonConfig.getLang("text-15"), (dialog, which) -> {
                                dialog.dismiss();
                                String storeLink = JsonConfig.getAppString("google_play");
                                StoreLauncher.openStore(storeLink, getActivity());

                            });
                            alertDialog.show();


                        } else {
                            Boolean snackBar = JsonConfig.getNestedBoolean("custom_banner", "snack", "status");
                            // The snack banner shows at most once every "expire" seconds. For
                            // example, with expire 3600, if it was shown at second 10000, at 12000
                            // the gap is 2000, which is under 3600, so it returns. At 14000 it
                            // shows again. With expire 0 or no stored time, it always shows.
                            if (snackBar) {
                                FrameLayout topBanner = rootView.findViewById(R.id.topbanner);
                                int expire = JsonConfig.getNestedInt("custom_banner", "snack", "expire");
                                SharedPreferences sharedPrefSnack = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
                                Long timerValue = sharedPrefSnack.getLong("snack", 0);
                                // Skip the snack bar if it was shown before it expired
                                if (timerValue != 0 && expire != 0) {
                                    if ((System.currentTimeMillis() / 1000) - timerValue < expire) {
                                        return;
                                    }
                                }

                                Snackbar snackbar = Snackbar.make(topBanner, JsonConfig.getNestedString("custom_banner", "snack", "text"), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("Dismiss", view -> snackbar.dismiss());
                                View snackView = snackbar.getView();
                                // The fixed 6000 ms duration replaces the LENGTH_INDEFINITE given
                                // to make, so the bar hides by itself.
                                snackbar.setDuration(6000);
                                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
                                snackbar.setActionTextColor(Color.YELLOW);
                                snackbar.setTextColor(Color.WHITE);
                                snackView.setBackgroundColor(Color.parseColor("#000000"));
                                snackView.setOnClickListener(v -> {
                                    String snackLink = JsonConfig.getNestedString("custom_banner", "snack", "link");
                                    StoreLauncher.openStore(snackLink, getActivity());

                                    snackbar.dismiss();
                                });
                                // This later call sets the animation mode to slide, replacing the
                                // fade set earlier.
                                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
                                // save timer time

                                long currentTimeMillis = System.currentTimeMillis();
                                // The time is saved in seconds to match the unit of "expire" and
                                // the check above. It is written before the bar is shown.
                                long currentTimeSeconds = currentTimeMillis / 1000;
                                final SharedPreferences.Editor editor1 = sharedPrefSnack.edit();
                                editor1.putLong("snack", currentTimeSeconds);
                                editor1.apply();

                                snackbar.show();
                            }
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

            };
            // Runs the checks above after 2000 ms.
            new DelayedTasks.DelayedTask(myRunnable, 2000L);
        }

        // Clears stored server configs on every view creation. toggleConnection and
        // reconnectServer also clear them before a new import, so only the config just imported is
        // used.
        MmkvManager.INSTANCE.removeAllServer();

        // Set here as well as in onResume, because the delayed connect check reads it.
        visible = true;
        return rootView;
    }

    // Restarts the elapsed-time timer and shows the elapsed time in the format "HH : mm : ss"
    void startTimer(int initialTimeSeconds) {
        // elapsedSeconds is reset to initialTimeSeconds only when an earlier timer existed. When
        // none existed, counting goes on from its current value.
        if (timer != null) {
            timer.cancel();
            elapsedSeconds = initialTimeSeconds;
        }
        timer = new Timer();
        // With the service running, each tick also refreshes the speed labels. Otherwise only the
        // elapsed time changes.
        if (isVpnServiceRunning()) {
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    try {
                        elapsedSeconds++;
                        // For example, 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes
                        // and 3725 % 60 = 5 seconds, shown as "01 : 02 : 05".
                        int hours = elapsedSeconds / 3600;
                        int minutes = (elapsedSeconds % 3600) / 60;
                        int seconds = elapsedSeconds % 60;
                        // The timer thread can outlive the view, so a detached fragment skips the
                        // update, and this check repeats inside the posted block.
                        if (getActivity() == null) {
                            return;
                        }
                        String elapsedTime = String.format("%02d : %02d : %02d", hours, minutes, seconds);
                        getActivity().runOnUiThread(() -> {
                            timerText.setText(elapsedTime);
                            int download = Random.Default.nextInt(1024, 2024);
                            int upload = Random.Default.nextInt(700, 1450);
                            if (getActivity() == null) {
                                return;
                            }
                            downloadSpeed.setText(requireContext().getResources().getString(R.string.transfer_bytes, download));
                            uploadSpeed.setText(requireContext().getResources().getString(R.string.transfer_bytes, upload));
                        });
                    } catch (IllegalStateException err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }, 1000, 1000);
        } else {
            timer.schedule(new TimerTask() {
                // Schedule a timer task that runs every second
                @Override
                public final void run() {
                    // Increment the elapsed seconds and calculate hours, minutes, and seconds
                    elapsedSeconds++;
                    int hours = elapsedSeconds / 3600;
                    int minutes = (elapsedSeconds % 3600) / 60;
                    int seconds = elapsedSeconds % 60;

                    // Update the TextView with the elapsed time in the format "HH : mm : ss"
                    String elapsedTime = String.format("%02d : %02d : %02d", hours, minutes, seconds);
                    getActivity().runOnUiThread(() -> timerText.setText(elapsedTime));
                }
            }, 1000, 1000);
        }
        // Make the timerText TextView visible
        getActivity().runOnUiThread(() -> timerText.setVisibility(View.VISIBLE));
    }

    // stops the current connection and connects again after a short delay
    void reconnectServer() {
        try {
            // Stops the core first. DISCONNECTED then clears both flags, disarms the timeout and
            // resets the UI before the new attempt.
            V2RayServiceManager.INSTANCE.stopV2rayPoint();
            onStateChanged("DISCONNECTED");

        } catch (Exception err) {
            err.printStackTrace();
        }
        // With no network, the error dialog is shown and no new attempt is scheduled. The service
        // stays stopped.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            showInternetError();
            return;
        }
        getActivity().runOnUiThread(() -> {
            TextView connStateTV = rootView.findViewById(R.id.connect_state);
            connStateTV.setText("Changing...");
            connStateTV.setTextColor(Color.WHITE);
        });
        // After 1500 ms it clears stored configs, marks the screen as connecting, shows the
        // indeterminate progress and runs the same permission check and startConnection as
        // toggleConnection.
        Runnable myRunnable = () -> {
            MmkvManager.INSTANCE.removeAllServer();
            int timeout = JsonConfig.getSettingInt("timeout");
            connecting = true;

            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            // The animation back to 0 lasts "timeout" ms, the same length as the timeout task
            // armed in startConnection.
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);
            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);
            if (!checkVpnPermission()) return;

            // Start the connection process
            startConnection();
        };
        new DelayedTasks.DelayedTask(myRunnable, 1500L);
    }

    // stops a pending connection, asks before disconnecting, or starts a new connection
    void toggleConnection() {
        try {
            // A toggle during an attempt cancels it by stopping the core and resetting to the
            // disconnected state.
            if (connecting) {
                try {
                    V2RayServiceManager.INSTANCE.stopV2rayPoint();
                    onStateChanged("DISCONNECTED");
                } catch (Exception err) {
                    err.printStackTrace();
                }
                return;
            }
            // A toggle while connected opens a confirmation dialog and does not disconnect right
            // away.
            if (connected) {
                if (!stopRequested) {
                    AdManager2.onDisconnect(getActivity());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.disconnect, null);
                builder.setView(dialogView);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                Button confirmBtn = dialogView.findViewById(R.id.disconnect_confirm);
                Button backBtn = dialogView.findViewById(R.id.back_to_main);
                ProgressBar adProgress = dialogView.findViewById(R.id.progressBar3);
                adProgress.setVisibility(View.VISIBLE);
                // The confirm button starts disabled with the loading indicator visible. The
                // dialog view is handed to loadDisconnectNative.
                confirmBtn.setEnabled(false);
                confirmBtn.setActivated(false);
                Activity activity = getActivity();
                new AdManager(activity.getApplicationContext()).loadDisconnectNative(dialogView, activity.getApplicationContext());
                // Confirming runs disconnectServer, which sends the token broadcast, shows the ad
                // or calls forceStop, and then also stops the core directly.
                confirmBtn.setOnClickListener(v -> {
                    disconnectServer();
                    dialog.dismiss();
                    try {
                        V2RayServiceManager.INSTANCE.stopV2rayPoint();
                        onStateChanged("DISCONNECTED");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    stopRequested = false;
                });
                backBtn.setOnClickListener(v -> {
                    // The back button only closes the dialog; the connection stays up.
                    dialog.dismiss();
                    stopRequested = false;
                });
                dialog.show();
                return;
            }
            // Checked before the flags change, so a missing network leaves the screen in its
            // current state.
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                showInternetError();
                return;
            }
            // Set before the permission prompt, so a second tap while the prompt is open takes the
            // cancel branch above.
            connecting = true;
            MmkvManager.INSTANCE.removeAllServer();
            int timeout = JsonConfig.getSettingInt("timeout");
            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);
            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);
            // When consent has to be asked for, startConnection runs later from the launcher
            // callback.
            if (!checkVpnPermission()) return;

            startConnection();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // updates the UI and state for a connection state reported by the service
    void onStateChanged(String state) {
        // A null state is ignored. Only the exact uppercase names are handled, and any other value
        // falls through to default.
        if (state == null) return;
        switch (state) {
            case "CONNECTING":
                getActivity().runOnUiThread(() -> {
                    TextView connStateTV = rootView.findViewById(R.id.connect_state);
                    connStateTV.setText(getString(R.string.connecting));
                    connStateTV.setTextColor(Color.GREEN);
                    connStateTV.setVisibility(View.VISIBLE);
                    connStateTV.animate().alpha(1.0f).setDuration(1000);
                });
                break;
            case "DISCONNECTED":
                try {
                    // DISCONNECTED disarms the timeout, resets the UI, clears both flags and
                    // cancels all of this app's notifications.
                    if (pendingTimeout != null) {
                        pendingTimeout.runnable = null;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                getActivity().runOnUiThread(this::resetUi);
                connected = false;
                connecting = false;
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                break;
            case "CONNECTED":
                try {
                    if (pendingTimeout != null) {
                        pendingTimeout.runnable = null;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                try {
                    // CONNECTED runs the connect popup or ad, then pushes ConnectedFragment with
                    // the saved index and its address. showFragment is called with false here,
                    // unlike the server list.
                    getActivity().runOnUiThread(this::connectServer);
                    UserInfo.backStackCount++;
                    Bundle b = new Bundle();
                    int index = getCurrentServer();
                    String address = JsonConfig.getConnString(index, "address");
                    b.putInt("index", index);
                    b.putString("address", address);
                    ConnectedFragment connectedFrag = new ConnectedFragment();
                    connectedFrag.setArguments(b);
                    UserInfo home = (UserInfo) getActivity();
                    home.showFragment(connectedFrag, false);
                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, 2000L);
                        showCountryInfo();
                        connectButton.setBackground(getResources().getDrawable(R.drawable.ic_checked));
                        TextView connStateTV = rootView.findViewById(R.id.connect_state);
                        connStateTV.setText(getResources().getString(R.string.disconnect_ask));
                        connStateTV.setTextColor(Color.WHITE);
                    });
                    // The flags change after the UI work is posted. A click handler that runs in
                    // between can still see connected as false.
                    connecting = false;
                    connected = true;
                    // Reports the successful connection with the current config.
                    new ReportSender().reportConnected(getActivity(), config);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    protected final void forceStop() {
        // Looks for V2RayVpnService in the running-services list and ends its process with
        // Process.killProcess. Android only lets an app kill processes that run under its own uid.
        if (isVpnServiceRunning()) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();

            // Find the running service with the class name "V2RayVpnService"
            ActivityManager.RunningServiceInfo runningServiceInfo = null;
            while (iterator.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                if (V2RayVpnService.class.getName().equals(serviceInfo.service.getClassName())) {
                    runningServiceInfo = serviceInfo;
                    break;
                }
            }
            // If a running service was found, kill it
            if (runningServiceInfo != null) {
                int pid = runningServiceInfo.pid;
                android.os.Process.killProcess(pid);
            }
            // Check if the service is still running
            V2RayServiceManager.INSTANCE.isRunnig(getActivity().getApplicationContext());
        }

        // Set the connection state to "DISCONNECTED"
        onStateChanged("DISCONNECTED");
    }

    // resets the UI to the disconnected state

    protected void resetUi() {
        getActivity().runOnUiThread(() -> {
            // The button icon and timer box change only if connected is still true when this
            // posted block runs. The other views are reset every time.
            if (connected) {
                connectButton.setBackground(getResources().getDrawable(R.drawable.ic_power));
                LinearLayout timerBox = rootView.findViewById(R.id.timer_box);
                timerBox.setVisibility(View.INVISIBLE);
            }
            progressBar.setIndeterminateMode(false);
            progressBar.setProgressDirection(CircularProgressBar.ProgressDirection.TO_RIGHT);
            progressBar.setProgressWithAnimation(0, 2000L);
            // Both flags are cleared inside the posted block, on the UI thread.
            connected = false;
            connecting = false;
            TextView connStateTV = rootView.findViewById(R.id.connect_state);
            connStateTV.setText(getResources().getString(R.string.tap_to_connect));
            connStateTV.setTextColor(Color.WHITE);
            TextView countryTxt = rootView.findViewById(R.id.text_country);
            countryTxt.setText("CHOOSE SERVER");
            ImageView imgView = rootView.findViewById(R.id.image_country);
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_location));
            timerText.setVisibility(View.INVISIBLE);
        });
    }

    // To check if the VpnService is running
    boolean isVpnServiceRunning() {
        // A service counts only if both its class name and its package match this app. A detached
        // fragment counts as not running.
        if (getActivity() == null) return false;
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (V2RayVpnService.class.getName().equalsIgnoreCase(serviceInfo.service.getClassName())) {
                // Check if the service is running within the current package
                if (serviceInfo.service.getPackageName().equalsIgnoreCase(getContext().getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // marks the fragment as no longer visible
    @Override
    public final void onPause() {
        // Once this is false, a pending connect check in startConnection calls forceStop instead
        // of reporting CONNECTED.
        visible = false;
        super.onPause();
    }

}
