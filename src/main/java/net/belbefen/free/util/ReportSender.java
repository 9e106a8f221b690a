/*
 * Sends usage reports, with no reply expected, to the address stored in the loaded config under
 * app.report_server_address. Each public method starts its own thread and builds a form-encoded
 * POST with a "request" type tag, the fixed app version "5" and a device name. All but reportUrl
 * also add Settings.Secure.ANDROID_ID. Responses are closed unread and every failure is only
 * printed, so callers get no result and no error. The address is read at send time, so a config
 * must be loaded before a call.
 */
package net.belbefen.free.util;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class ReportSender {
    /**
     * Avoids repeating the maker. Manufacturer "acme" with model "X1" gives "Acme X1", while model
     * "acme x1" gives just "Acme x1".
     */
    private String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
            // Any failure here, such as a null Build field, gives "".
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Upper-cases only the first character, so "acme" becomes "Acme". Null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reports a "connected" event. There is no early return on a missing address, so that case
     * ends in the catch like any other failure.
     */
    public void reportConnected(Activity activity, JsonConfig jsonConfig) {
        new Thread(
                () -> {
                    try {
                        String server_address = JsonConfig.getAppString("report_server_address");
                        // A null id becomes "" because FormBody.Builder.add rejects null values.
                        String android_id =
                                Settings.Secure.getString(
                                        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (android_id == null) {
                            android_id = "";
                        }
                        // Builds a new client for every report, each with its own connection pool
                        // and dispatcher.
                        OkHttpClient client = new OkHttpClient();
                        // Build the request body
                        FormBody.Builder formBuilder = new FormBody.Builder()
                                .add("request", "connected")
                                .add("unique_id", android_id)
                                .add("phone", getDeviceName())
                                .add("app_version", "5");
                        FormBody formBody = formBuilder.build();

                        // Build the request
                        Request.Builder requestBuilder = new Request.Builder();
                        // HttpUrl.get throws for a null, malformed or non-http(s) address, and the
                        // catch below takes it.
                        requestBuilder.url(HttpUrl.get(server_address));
                        Request request = requestBuilder.method("POST", formBody).build();
                        Call call = client.newCall(request);
                        // execute blocks this worker thread until the response headers arrive.
                        // close frees the connection because the body is never read.
                        call.execute().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

    /**
     * Reports an "install" event with the same fields as reportConnected in a different order. A
     * null address likewise ends in the catch.
     */
    public void reportInstall(Context context, JsonConfig jsonConfig) {
        new Thread(
                () -> {
                    String server_address = JsonConfig.getAppString("report_server_address");
                    try {
                        String android_id =
                                Settings.Secure.getString(
                                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // FormBody.Builder.add rejects null values, so the missing id is sent as
                        // "".
                        if (android_id == null) {
                            android_id = "";
                        }
                        OkHttpClient client = new OkHttpClient();
                        // Build the request body
                        FormBody.Builder formBuilder = new FormBody.Builder()
                                .add("request", "install")
                                .add("unique_id", android_id)
                                .add("app_version", "5")
                                .add("phone", getDeviceName());
                        FormBody formBody = formBuilder.build();
                        // Build the request
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(HttpUrl.get(server_address));
                        Request request = requestBuilder.method("POST", formBody).build();
                        Call call = client.newCall(request);
                        call.execute().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

    /**
     * Reports a URL string with no device id. It skips sending when no report address is
     * configured. A null url makes add throw, which is caught below.
     */
    public void reportUrl(JsonConfig jsonConfig, String url) {
        new Thread(
                () -> {
                    String server_address = JsonConfig.getAppString("report_server_address");
                    if (server_address == null) {
                        return;
                    }
                    try {
                        OkHttpClient client = new OkHttpClient();
                        // Build the request body
                        FormBody.Builder formBuilder = new FormBody.Builder()
                                .add("request", "url")
                                .add("url", url)
                                .add("app_version", "5")
                                .add("phone", getDeviceName());
                        FormBody formBody = formBuilder.build();

                        // Build the request
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(HttpUrl.get(server_address));
                        Request request = requestBuilder.method("POST", formBody).build();
                        Call call = client.newCall(request);
                        call.execute().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

    /**
     * Reports an "app_opened" event and sends nothing at all when the address is null.
     */
    public void reportAppOpened(Activity activity, JsonConfig jsonConfig) {
        new Thread(
                () -> {
                    String server_address = JsonConfig.getAppString("report_server_address");
                    if (server_address == null) {
                        return;
                    }
                    try {
                        String android_id =
                                Settings.Secure.getString(
                                        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Kept non-null for the same reason as in reportConnected: add rejects
                        // null values.
                        if (android_id == null) {
                            android_id = "";
                        }
                        OkHttpClient client = new OkHttpClient();
                        // Build the request body
                        FormBody.Builder formBuilder = new FormBody.Builder()
                                .add("request", "app_opened")
                                .add("unique_id", android_id)
                                .add("app_version", "5")
                                .add("phone", getDeviceName());
                        FormBody formBody = formBuilder.build();

                        // Build the request
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(HttpUrl.get(server_address));
                        Request request = requestBuilder.method("POST", formBody).build();
                        Call call = client.newCall(request);
                        call.execute().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }
}
