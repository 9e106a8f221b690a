/*
 * Loads a second JSON configuration from the "bytecode" preferences entry. It passes the stored
 * text in three pieces to the native method sd, taken from library "dec", which returns the JSON
 * text kept in a static field for the whole process. Loading runs once, and later constructions do
 * nothing while a config is held. The static getters read nested values and a "langs" map with the
 * same null, "" or 0 fallbacks as the matching JsonConfig getters.
 */
package net.belbefen.free.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedConfig {
    /**
     * Set only by the constructor and never cleared here, so a failed load can be retried by
     * constructing again.
     */
    public static JSONObject config;

    public SavedConfig(Context context) {
        if (config != null) {
            return;
        }
        String key = "bytecode";
        SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String jsonData = settings.getString(key, null);
        if (jsonData == null) {
            return;
        }
        // part1 and part2 each take a quarter, and part3 takes the rest. A length of 10 gives
        // quarter 2 and pieces of 2, 2 and 6 characters.
        int quarter = (jsonData.length() / 4);
        String part1 = jsonData.substring(0, quarter);
        String part2 = jsonData.substring(quarter, quarter * 2);
        String part3 = jsonData.substring(quarter * 2);
        // If library "dec" failed to load, this native call throws UnsatisfiedLinkError, which is
        // not caught here.
        String text = sd(part1, part2, part3, context);
        try {
            config = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented in the native library loaded by the static block below.
     */
    private native String sd(String part1, String part2, String part3, Context context);

    /**
     * Null means nothing is loaded. "" means a path step was missing or of the wrong type.
     */
    public static String getString(String key1, String key2, String key3) {
        if (config == null) {
            return null;
        }
        try {
            JSONObject section = config.getJSONObject(key1);
            JSONObject entry = section.getJSONObject(key2);
            return entry.getString(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Both no config and a failed lookup give null, so check before unboxing.
     */
    public static Boolean getBoolean(String key1, String key2, String key3) {
        if (config == null) {
            return null;
        }
        try {
            JSONObject section = config.getJSONObject(key1);
            JSONObject entry = section.getJSONObject(key2);
            return entry.getBoolean(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 0 stands for no config, a missing path and a stored 0 alike.
     */
    public static int getInt(String key1, String key2, String key3) {
        if (config == null) {
            return 0;
        }
        try {
            JSONObject section = config.getJSONObject(key1);
            JSONObject entry = section.getJSONObject(key2);
            return entry.getInt(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Null whenever nothing is loaded or the code is absent from "langs".
     */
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
        try {
            // A load failure is only printed, so class setup still completes and the error shows
            // up at the first sd call.
            System.loadLibrary("dec");
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }
}
