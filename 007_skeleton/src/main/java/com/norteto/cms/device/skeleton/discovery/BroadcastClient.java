/*
 * Sends UDP datagrams through a caller-supplied socket to one address resolved at construction,
 * using the limited broadcast address when no host is given. Closing the client also closes that
 * socket.
 */
package com.norteto.cms.device.skeleton.discovery;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastClient implements Closeable
{
    private static final Logger log = LoggerFactory.getLogger(BroadcastClient.class);

    private final DatagramSocket socket;
    private InetAddress address;

    public BroadcastClient(String host, DatagramSocket socket) throws IOException
    {
        this.socket = socket;
        if (host == null) host = "255.255.255.255";
        this.address = InetAddress.getByName(host);
    }

    public void sendPacket(byte[] data, int port) throws IOException
    {
        // The whole array is sent, and the destination port is chosen per call.
        DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
        socket.send(packet);
        // The payload is decoded with the platform default charset, and only when trace logging is
        // on.
        if (log.isTraceEnabled()) log.trace("packet sent on port {}: {}", port, new String(data));
    }

    @Override
    public void close()
    {
        socket.close();
    }
}
