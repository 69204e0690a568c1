/*
 * Sorts interfaces whose display name contains none of the blacklist substrings first, then orders
 * them by name in String natural order.
 */
package com.norteto.cms.license.light.macaddresses;

import java.util.Comparator;

/**
 * Comparator to prefer <em>physical</em> interfaces over <em>virtual</em> interfaces, 
 * and also alphabetically.
 */
public class NetworkInterfaceComparator implements Comparator<NetworkInterface> {

    private static final String[] BLACKLIST = new String[] { "TAP", "VPN", "Virtual" }; 

    @Override
    public int compare(NetworkInterface ni1, NetworkInterface ni2) {
        // Each term is 0 or 1, so the difference is -1, 0 or 1. A "Virtual Ethernet" interface
        // against an unlisted one gives 1 - 0 = 1 and sorts after it.
        int result
                = blacklisted(ni1) - blacklisted(ni2);
        if (0 != result) {
            return result;
        }
        return ni1.getName().compareTo(ni2.getName());
    }

    private static int blacklisted(NetworkInterface ni) {
        final String name = ni.getDisplayName();
        for (String entry : BLACKLIST) {
            if (name.contains(entry)) {
                return 1;
            }
        }
        return 0;
    }

}
