// Stand-in for the V2Ray VPN engine: the kinds of server config.
package com.v2ray.ang.dto;

public enum EConfigType {
    CUSTOM(null),
    VMESS("vmess://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    SHADOWSOCKS("ss://");

    public final String scheme;

    EConfigType(String scheme) {
        this.scheme = scheme;
    }
}
