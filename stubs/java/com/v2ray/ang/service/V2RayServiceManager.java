// Stand-in for the V2Ray VPN engine: starts, stops and finds V2RayVpnService.
package com.v2ray.ang.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public final class V2RayServiceManager {
    public static final V2RayServiceManager INSTANCE = new V2RayServiceManager();

    private Context context;

    private V2RayServiceManager() {
    }

    public void startV2Ray(Context context) {
        this.context = context.getApplicationContext();
        // This always starts the VPN service with plain startService; the engine's startV2Ray
        // picks the service by mode and uses startForegroundService from Android 8 on.
        context.startService(new Intent(context, V2RayVpnService.class));
    }

    public void stopV2rayPoint() {
        if (context != null) {
            context.stopService(new Intent(context, V2RayVpnService.class));
        }
    }

    public boolean isRunnig(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (V2RayVpnService.class.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
