/*
 * Flips a saved server address between mainAddress and backupAddress. The choice is kept in
 * private preferences, so each call returns the opposite of the previous one, even after a
 * restart.
 */
package net.belbefen.free.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AddressSwitcher {
    public String mainAddress = "http://primary.vpn-service.example/1";
    public String backupAddress = "http://secondary.vpn-service.example/1";
    private String finalAddress = ".....";

    public String switchAddress(Context context) {
        String key = "twich_address_5";
        SharedPreferences settings = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // On first use nothing is stored, so the default mainAddress makes the first call return
        // backupAddress.
        String address = settings.getString("address", mainAddress);
        if (address.equalsIgnoreCase(mainAddress)) {
            address = backupAddress;
        } else {
            address = mainAddress;
        }
        settings.edit().putString("address", address).apply();
        return address;
    }
}
