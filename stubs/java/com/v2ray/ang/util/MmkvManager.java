// Stand-in for the V2Ray VPN engine: keeps the imported server configs in memory.
package com.v2ray.ang.util;

import com.v2ray.ang.dto.ServerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MmkvManager {
    public static final MmkvManager INSTANCE = new MmkvManager();

    private final Map<String, ServerConfig> servers = new ConcurrentHashMap<>();

    private MmkvManager() {
    }

    public void removeAllServer() {
        servers.clear();
    }

    public void encodeServerConfig(String guid, ServerConfig config) {
        servers.put(guid, config);
    }
}
