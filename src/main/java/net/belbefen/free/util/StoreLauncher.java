package net.belbefen.free.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class StoreLauncher {
    /**
     * A bare package name opens its store page; a full link (market:// or http) is opened as it is.
     */
    public static void openStore(String link, Activity activity) {
        String url = link.contains(":") ? link : "market://details?id=" + link;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
