package net.belbefen.free.util;

import a.a.h_2;
import a.aa;
import a.s;
import a.v;
import a.y;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class ReportSender {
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
            e.printStackTrace();
        }
        return "";
    }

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

    public void reportConnected(Activity activity, JsonConfig jsonConfig) {
        new Thread(
                () -> {
                    try {
                        String server_address = JsonConfig.getAppString("report_server_address");
                        String android_id =
                                Settings.Secure.getString(
                                        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (android_id == null) {
                            android_id = "";
                        }
                        y client = new y();
                        // Build the request body
                        s.a_2 b = new s.a_2()
                                .a("request", "connected")
                                .a("unique_id", android_id)
                                .a("phone", getDeviceName())
                                .a("app_version", "5");
                        s formBody = new s(b.a_6, b.b);

                        // Build the request
                        aa.a_2 requestBuilder = new aa.a_2();
                        requestBuilder.a_6 = v.b_2.c(h_2.a(server_address));
                        aa request = new aa(h_2.a(requestBuilder, "POST", formBody));
                        a.e call = new a.a.d.h(client, request, false);
                        call.a().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

    public void reportInstall(Context context, JsonConfig jsonConfig) {
        new Thread(
                () -> {
                    String server_address = JsonConfig.getAppString("report_server_address");
                    try {
                        String android_id =
                                Settings.Secure.getString(
                                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (android_id == null) {
                            android_id = "";
                        }
                        y client = new y();
                        // Build the request body
                        s.a_2 b = new s.a_2()
                                .a("request", "install")
                                .a("unique_id", android_id)
                                .a("app_version", "5")
                                .a("phone", getDeviceName());
                        s formBody = new s(b.a_6, b.b);
                        // Build the request
                        aa.a_2 requestBuilder = new aa.a_2();
                        requestBuilder.a_6 = v.b_2.c(h_2.a(server_address));
                        aa request = new aa(h_2.a(requestBuilder, "POST", formBody));
                        a.e call = new a.a.d.h(client, request, false);
                        call.a().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

    public void reportUrl(JsonConfig jsonConfig, String url) {
        new Thread(
                () -> {
                    String server_address = JsonConfig.getAppString("report_server_address");
                    if (server_address == null) {
                        return;
                    }
                    try {
                        y client = new y();
                        // Build the request body
                        s.a_2 b = new s.a_2()
                                .a("request", "url")
                                .a("url", url)
                                .a("app_version", "5")
                                .a("phone", getDeviceName());
                        s formBody = new s(b.a_6, b.b);

                        // Build the request
                        aa.a_2 requestBuilder = new aa.a_2();
                        requestBuilder.a_6 = v.b_2.c(h_2.a(server_address));
                        aa request = new aa(h_2.a(requestBuilder, "POST", formBody));
                        a.e call = new a.a.d.h(client, request, false);
                        call.a().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }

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
                        if (android_id == null) {
                            android_id = "";
                        }
                        y client = new y();
                        // Build the request body
                        s.a_2 b = new s.a_2()
                                .a("request", "app_opened")
                                .a("unique_id", android_id)
                                .a("app_version", "5")
                                .a("phone", getDeviceName());
                        s formBody = new s(b.a_6, b.b);

                        // Build the request
                        aa.a_2 requestBuilder = new aa.a_2();
                        requestBuilder.a_6 = v.b_2.c(h_2.a(server_address));
                        aa request = new aa(h_2.a(requestBuilder, "POST", formBody));
                        a.e call = new a.a.d.h(client, request, false);
                        call.a().close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                })
                .start();
    }
}
