// Stand-in for the V2Ray VPN engine: its VPN service, which carries no traffic.
package com.v2ray.ang.service;

import android.content.Intent;
import android.net.VpnService;

public class V2RayVpnService extends VpnService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
