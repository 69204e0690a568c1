package com.norteto.cms.device.util;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks network addresses, ports and URLs given as strings.
 */
public class AddressValidator {

    /** An IP literal or a host name. */
    public boolean isValidAddress(String address) {
        return InetAddresses.isInetAddress(address) || InternetDomainName.isValid(address);
    }

    /** A number from 1 to 65535. */
    public boolean isValidPort(String port) {
        try {
            int p = Integer.parseInt(port.trim());
            return p > 0 && p <= 65535;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** An absolute URL with a host. */
    public boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (URISyntaxException ex) {
            return false;
        }
    }
}
