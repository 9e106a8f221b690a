/*
 * Handles Firebase push messages: a data entry address_changed whose value starts with http is
 * saved under that key in the preferences file named after the package plus _preferences. Null or
 * other values are ignored, and new tokens are only logged.
 */
package net.belbefen.free.util;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageService extends FirebaseMessagingService {
	@Override
	public final void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		if (message.getData().containsKey("address_changed")) {
			String address = message.getData().get("address_changed");
			if (address == null) return;
			if (!address.startsWith("http")) return;
			getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit().putString("address_changed", address).apply();
		}
	}

	@Override
	public final void onNewToken(String token) {
		Log.d("devlog GENERATE", token);
	}
}
