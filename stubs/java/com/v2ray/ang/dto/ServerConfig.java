// Stand-in for the V2Ray VPN engine: one imported server config.
package com.v2ray.ang.dto;

/**
 * Create here stores only the type; the engine's create also builds an outbound for each
 * non-custom type.
 */
public final class ServerConfig {
    public static final Companion Companion = new Companion();

    private final EConfigType configType;
    private String remarks;
    private V2rayConfig fullConfig;

    private ServerConfig(EConfigType configType) {
        this.configType = configType;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setFullConfig(V2rayConfig fullConfig) {
        this.fullConfig = fullConfig;
    }

    public static final class Companion {
        private Companion() {
        }

        public ServerConfig create(EConfigType configType) {
            return new ServerConfig(configType);
        }
    }
}
