/*
 * Holds one parsed JSON configuration in a static field for the whole process, and offers static
 * lookups into its "settings", "app", "langs" and "conns" sections and into arbitrary nested
 * objects. The one-argument constructor loads data only when nothing is loaded yet, while the
 * two-argument one replaces it. Every getter first checks for a loaded root and swallows JSON
 * errors, returning a fallback of null, "", 0 or -1 depending on the method, so callers must
 * handle missing values. Three save methods copy chosen settings into the "app_pref" preferences.
 */
package net.belbefen.free.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConfig {
    /**
     * Instances carry no state, so every getter reads this one shared object, whichever instance
     * was built.
     */
    public static JSONObject root;

    /**
     * Leaves root untouched; it gives callers a handle to pass where a JsonConfig argument is
     * expected.
     */
    public JsonConfig() {
    }

    public JsonConfig(String jsonStringData) {
        try {

            // The first successful load wins and later data is ignored here.
            if (root != null) {
                return;
            }

            if (jsonStringData == null) {
                return;
            }

            // A parse failure leaves root null, so a later call can still load.
            root = new JSONObject(jsonStringData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Replaces any previously loaded config
    public JsonConfig(String jsonStringData, byte mode) {
        // A null string keeps the current root, and so does a parse failure, since root is
        // assigned only after parsing succeeds.
        if (jsonStringData == null) {
            return;
        }
        try {
            root = new JSONObject(jsonStringData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null covers no config, no "settings" section and no key. Android's getString coerces a
     * number, so a stored 3 comes back as "3".
     */
    public static String getSetting(String key) {
        try {
            if (root == null) {
                return null;
            }
            JSONObject settings = root.getJSONObject("settings");
            if (settings.has(key)) {
                return settings.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppString(String key) {
        try {

            if (root == null) {
                return null;
            }

            JSONObject app = root.getJSONObject("app");
            if (app.has(key)) {
                return app.getString(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A stored 0 and an absent value both give 0. A numeric string such as "7" is coerced to 7.
     */
    public static int getSettingInt(String key) {
        try {
            if (root == null) {
                return 0;
            }
            JSONObject settings = root.getJSONObject("settings");
            if (settings.has(key)) {
                return settings.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Walks root[key1][key2][key3]. Null means nothing is loaded, while "" means some step was
     * missing or of the wrong type.
     */
    public static String getNestedString(String key1, String key2, String key3) {
        try {
            if (root == null) {
                return null;
            }
            JSONObject section = root.getJSONObject(key1);
            JSONObject entry = section.getJSONObject(key2);
            return entry.getString(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Both no config and a failed lookup give null, so check the boxed result before unboxing it.
     */
    public static Boolean getNestedBoolean(String key1, String key2, String key3) {
        try {
            if (root == null) {
                return null;
            }
            JSONObject section = root.getJSONObject(key1);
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
    public static int getNestedInt(String key1, String key2, String key3) {
        try {
            if (root == null) {
                return 0;
            }
            JSONObject section = root.getJSONObject(key1);
            JSONObject entry = section.getJSONObject(key2);
            return entry.getInt(key3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Two-level lookup root[key1][key2]. A missing key2, or a missing key1 section through the
     * catch, both end as null.
     */
    public static String getSectionString(String key1, String key2) {
        try {

            if (root == null) {
                return null;
            }

            JSONObject section = root.getJSONObject(key1);
            if (section.has(key2)) {
                return section.getString(key2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a language code to its text in the "langs" object, or null when it is absent.
     */
    public static String getLang(String lang) {
        try {

            if (root == null) {
                return null;
            }

            JSONObject langs = root.getJSONObject("langs");
            if (langs.has(lang)) {
                return langs.getString(lang);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The index is zero-based into "conns". An out-of-range index or a missing key throws inside
     * and yields null.
     */
    public static String getConnString(int index, String key) {
        try {
            if (root == null) {
                return null;
            }
            JSONArray conns = root.getJSONArray("conns");
            JSONObject details = conns.getJSONObject(index);
            return details.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies settings.default into the "current_server" int. When the key is absent, any stored
     * value stays as it is. apply() updates memory at once and writes to disk in the background.
     */
    public static void saveDefaultServer(Context context) {
        try {

            if (root == null) {
                return;
            }

            JSONObject settings = root.getJSONObject("settings");
            if (settings.has("default")) {
                int index = settings.getInt("default");
                context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putInt("current_server", index).apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-boolean "ads_under_vpn" throws in getBoolean, and nothing is saved.
     */
    public static void saveAdsUnderVpn(Context context) {
        try {
            if (root == null) {
                return;
            }
            JSONObject settings = root.getJSONObject("settings");
            if (settings.has("ads_under_vpn")) {
                Boolean ads_under_vpn = settings.getBoolean("ads_under_vpn");
                context
                        .getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("ads_under_vpn", ads_under_vpn)
                        .apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as saveAdsUnderVpn for the "show_when_connected" flag.
     */
    public static void saveShowWhenConnected(Context context) {
        try {
            if (root == null) {
                return;
            }
            JSONObject settings = root.getJSONObject("settings");
            if (settings.has("show_when_connected")) {
                Boolean show_when_connected = settings.getBoolean("show_when_connected");
                context
                        .getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("show_when_connected", show_when_connected)
                        .apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is loaded or when "conns" is missing or is not an array.
     */
    public static JSONArray getConns() {
        try {
            return root == null ? null : root.getJSONArray("conns");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives 0 when no config is loaded, but -1 when the "app" section or the key is absent. A
     * stored 0 looks the same as no config.
     */
    public static int getAppInt(String key) {
        try {

            if (root == null) {
                return 0;
            }

            JSONObject app = root.getJSONObject("app");
            if (app.has(key)) {
                return app.getInt(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
