/*
 * Mutable record of one network: IPv4 address, prefix length defaulting to 24, and transport type.
 */
package dev.ivo.aigateway.lifecycle;

public final class NetworkChoice$Net {
    /** The network's IPv4 address. */
    public String ipv4;
    public int prefix = 24;
    /** Transport type of the network. */
    public int transport;
}
