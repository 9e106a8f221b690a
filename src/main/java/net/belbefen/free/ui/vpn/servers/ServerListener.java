/*
 * Callback that receives one event as a JSON string.
 */
package net.belbefen.free.ui.vpn.servers;

public interface ServerListener {
    void onEvent(String json);
}
