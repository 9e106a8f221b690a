// Stand-in for the V2Ray VPN engine: imports a full config or a batch of share links.
package com.v2ray.ang.util;

import com.google.gson.Gson;
import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;

import java.util.UUID;

public final class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();

    private AngConfigManager() {
    }

    public void importConfig(String json, String subId, Object unused) {
        ServerConfig config = ServerConfig.Companion.create(EConfigType.CUSTOM);
        config.setFullConfig(new Gson().fromJson(json, V2rayConfig.class));
        MmkvManager.INSTANCE.encodeServerConfig(UUID.randomUUID().toString(), config);
    }

    public int importBatchConfig(String links, String subId, boolean append) {
        int count = 0;
        for (String line : links.split("\n")) {
            line = line.trim();
            for (EConfigType type : EConfigType.values()) {
                // Only the scheme and the text after '#' are read here; v2rayNG parses the whole
                // share link into server settings and skips links it cannot parse.
                if (type.scheme != null && line.startsWith(type.scheme)) {
                    ServerConfig config = ServerConfig.Companion.create(type);
                    int hash = line.indexOf('#');
                    config.setRemarks(hash < 0 ? "" : line.substring(hash + 1));
                    MmkvManager.INSTANCE.encodeServerConfig(UUID.randomUUID().toString(), config);
                    count++;
                }
            }
        }
        return count;
    }
}
