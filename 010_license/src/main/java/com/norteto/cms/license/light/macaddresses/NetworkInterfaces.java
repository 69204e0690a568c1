/*
 * Enumerates the platform's network interfaces on each call and wraps each in a NetworkInterface,
 * keeping enumeration order.
 */
package com.norteto.cms.license.light.macaddresses;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import org.openide.util.Exceptions;

public class NetworkInterfaces {

    public Collection<NetworkInterface> listNetworkInterfaces() {
        try {
            final Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            final ArrayList<NetworkInterface> networkInterfaces = new ArrayList<>();
            while (interfaces.hasMoreElements()) {
                networkInterfaces.add(new NetworkInterface(interfaces.nextElement()));
            }
            return networkInterfaces;
        } catch (SocketException ex) {
            Exceptions.printStackTrace(ex);
            return Collections.emptyList();
        }
    }

}
