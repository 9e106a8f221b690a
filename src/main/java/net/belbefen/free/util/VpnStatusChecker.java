/*
 * Reports whether this app's own V2RayVpnService is running, by scanning the system's list of
 * running services.
 */
package net.belbefen.free.util;

import android.app.ActivityManager;
import android.content.Context;

import com.v2ray.ang.service.V2RayVpnService;

import java.util.List;

public final class VpnStatusChecker {
    public boolean isVpnRunning(Context context) {
        return isVpnServiceRunning(context);
    }

    public static boolean isVpnServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list. From Android 8.0 the list holds only the
        // caller's own services, which is enough for this check.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++) {
            // The class name and the package must both match, ignoring case, so a service with the
            // same name in another app does not count.
            if (V2RayVpnService.class.getName().equalsIgnoreCase(runningServices.get(i).service.getClassName())) {
                if (runningServices.get(i).service.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
