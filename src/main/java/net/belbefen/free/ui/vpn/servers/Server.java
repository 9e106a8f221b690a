/*
 * Holds one server entry's display and connection fields; free is true only when the type string
 * equals "free", ignoring case.
 */
package net.belbefen.free.ui.vpn.servers;

public final class Server {
    final String name, country, address, serverId;
    public int index;
    final int speed;
    private final boolean free;

    public Server(String name, String country, String address, String type, int index, int speed, String serverId) {
        this.name = name;
        this.country = country;
        this.address = address;
        this.index = index;
        this.free = type.equalsIgnoreCase("free");
        this.speed = speed;
        this.serverId = serverId;
    }
}
