/*
 * Turns the machine's network interfaces into MAC address strings. listAddresses takes a fresh
 * list from NetworkInterfaces and sorts it with NetworkInterfaceComparator, so interfaces with
 * non-blacklisted display names come first and ties go by name. It then keeps only 6-byte
 * universal unicast addresses and formats each with stringify. getPreferred returns the first
 * entry of that list and getAll returns the whole list, and each rebuilds it on every call.
 * prettyPrint lists every interface unsorted and unfiltered.
 */
package com.norteto.cms.license.light.macaddresses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAddresses {

    private static final Logger log = LoggerFactory.getLogger(MacAddresses.class);

    /**
     * Each listing call queries this again, so the results follow the current network state.
     */
    private final NetworkInterfaces networkInterfaces;

    public MacAddresses() {
        this(new NetworkInterfaces());
    }

    private MacAddresses(NetworkInterfaces networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
    }

    /**
     * Gets the <em>preferred</em> MAC address. If no <em>universal</em> MAC address can be
     * obtained (eg. are blacklisted or disabled), returns {@code null}.
     */
    public String getPreferred() {
        final List<String> addresses = listAddresses();
        log.debug("preferred address: {}", addresses.isEmpty() ? null : addresses.get(0));
        // Index 0 is the first universal address after sorting, so a non-blacklisted interface
        // wins even when a blacklisted one has an earlier name.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * Gets all the <em>universal</em> MAC addresses. If no <em>universal</em> MAC address
     * can be obtained (eg. are blacklisted or disabled), returns an empty collection.
     */
    public Collection<String> getAll() {
        final List<String> addresses = listAddresses();
        log.debug("all addresses: {}", addresses);
        return addresses;
    }

    /**
     * Writes each byte as two lowercase hex digits and joins them with colons, so {0x0a, (byte)
     * 0xff} gives "0a:ff". At least one byte is needed because the trailing separator is then
     * deleted.
     */
    private static String stringify(byte[] bytes) {
        final String hexFormat = "%02x";
        final String separator = ":";
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(hexFormat, b));
            builder.append(separator);
        }
        builder.delete(builder.length() - separator.length(), builder.length()); // last separator
        return builder.toString();
    }

    private List<String> listAddresses() {
        final List<String> addresses = new ArrayList<>();
        final List<NetworkInterface> interfaces = new ArrayList<>(networkInterfaces.listNetworkInterfaces());
        Collections.sort(interfaces, new NetworkInterfaceComparator());
        for (NetworkInterface ni : interfaces) {
            final byte[] hardwareAddress = ni.getHardwareAddress();
            if (isUniversalMac(hardwareAddress)) {
                addresses.add(stringify(hardwareAddress));
            }
        }
        return addresses;
    }

    /**
     * Bit 0 of the first octet marks multicast and bit 1 marks local administration, and both must
     * be clear. A first byte of 0x02 gives 0x02 and is rejected, while 0x00 passes.
     */
    private static boolean isUniversalMac(byte[] bytes) {
        // rejects null or no MAC, multicast, or locally administered addresses
        return bytes != null
                && bytes.length == 6
                && (bytes[0] & 0x03) == 0x00;
    }

    public String prettyPrint() {
        if (networkInterfaces.listNetworkInterfaces().isEmpty()) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (NetworkInterface ni : networkInterfaces.listNetworkInterfaces()) {
            builder.append(ni.getName()).append('\n');
            if (ni.getHardwareAddress() != null) {
                builder.append(stringify(ni.getHardwareAddress()));
            } else {
                builder.append("null");
            }
            builder.append('\n');
            builder.append(ni.getDisplayName()).append("\n\n");
        }
        // Drops the blank line after the last interface block.
        builder.delete(builder.length() - 2, builder.length()); // remove "newline"s
        return builder.toString();
    }

}
