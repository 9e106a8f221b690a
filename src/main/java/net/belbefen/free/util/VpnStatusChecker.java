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
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (V2RayVpnService.class.getName().equalsIgnoreCase(runningService.get(i).service.getClassName())) {
                if (runningService.get(i).service.getPackageName().equalsIgnoreCase(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
