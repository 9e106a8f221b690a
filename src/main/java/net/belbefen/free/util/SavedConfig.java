package net.belbefen.free.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedConfig {
    public static JSONObject config;

    public SavedConfig(Context context) {
        if (config != null) {
            return;
        }
        String s = "bytecode";
        SharedPreferences settings = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        String jsonData = settings.getString(s, null);
        if (jsonData == null) {
            return;
        }
        int b3 = (jsonData.length() / 4);
        String str1 = jsonData.substring(0, b3);
        String str2 = jsonData.substring(b3, b3 * 2);
        s = jsonData.substring(b3 * 2);
        s = sd(str1, str2, s, context);
        try {
            config = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private native String sd(String str1, String str2, String str3, Context context);

    public static String getString(String key1, String key2, String key3) {
        if (config == null) {
            return null;
        }
        try {
            JSONObject setting = config.getJSONObject(key1);
            JSONObject settings2 = setting.getJSONObject(key2);
            return settings2.getString(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Boolean getBoolean(String key1, String key2, String key3) {
        if (config == null) {
            return null;
        }
        try {
            JSONObject setting = config.getJSONObject(key1);
            JSONObject settings2 = setting.getJSONObject(key2);
            return settings2.getBoolean(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getInt(String key1, String key2, String key3) {
        if (config == null) {
            return 0;
        }
        try {
            JSONObject setting = config.getJSONObject(key1);
            JSONObject settings2 = setting.getJSONObject(key2);
            return settings2.getInt(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getLang(String lang) {
        if (config == null) {
            return null;
        }
        try {
            JSONObject langs = config.getJSONObject("langs");
            if (langs.has(lang)) {
                return langs.getString(lang);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    static {
        String s = "dec";
        try {
            System.loadLibrary(s);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }
}
