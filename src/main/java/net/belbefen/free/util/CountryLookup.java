/*
 * Reads the "country" field of a connection entry from the shared loaded config.
 */
package net.belbefen.free.util;

public final class CountryLookup {
    public static String getCountry(int index, JsonConfig jsonConfig) {
        try {
            // Yields null, not "", when the lookup fails, because getConnString already catches
            // its own JSON errors.
            return JsonConfig.getConnString(index, "country");
        } catch (Exception ignored) {
        }
        return "";
    }
}
