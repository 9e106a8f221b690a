// Stand-in for the V2Ray VPN engine: a full v2ray JSON config as Gson reads it.
package com.v2ray.ang.dto;

import java.util.List;
import java.util.Map;

public final class V2rayConfig {
    public List<Map<String, Object>> inbounds;
    public List<Map<String, Object>> outbounds;
}
