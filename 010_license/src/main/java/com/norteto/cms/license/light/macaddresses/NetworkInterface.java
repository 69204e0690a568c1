/*
 * Holds an immutable snapshot of a platform interface's display name, name and hardware address,
 * read once at construction.
 */
package com.norteto.cms.license.light.macaddresses;

import java.net.SocketException;

public class NetworkInterface {

    private final String displayName;
    private final String name;
    private final byte[] hardwareAddress;

    public NetworkInterface (java.net.NetworkInterface ni) {
        this(ni.getDisplayName(), ni.getName(), getHardwareAddress(ni));
    }

    /**
     * Package-private, so the fields can be supplied without a platform interface.
     */
    NetworkInterface (String displayName, String name, byte[] hardwareAddress) {
        this.displayName = displayName;
        this.name = name;
        this.hardwareAddress = hardwareAddress;
    }

    /**
     * A SocketException yields null, which the address filter treats as having no MAC.
     */
    private static byte[] getHardwareAddress(java.net.NetworkInterface ni) {
        try {
            return ni.getHardwareAddress();
        } catch (SocketException ex) {
            return null;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public byte[] getHardwareAddress() {
        return hardwareAddress;
    }

}
