package com.norteto.cms.device.skeleton.discovery;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery server receiving datagrams on a unicast or multicast socket.
 */
public class DiscoveryServer implements Closeable
{
    private static final int LOWEST_PORT = 9877;
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServer.class);
    /**
     * Shared by every instance, so servers without a fixed port get successive ports. The counter
     * is incremented before use, so the first port tried is 9878.
     */
    private static final AtomicInteger portFactory = new AtomicInteger(LOWEST_PORT);

    private DatagramSocket socket;
    private int port;
    private final InetAddress group;

    /**
     *
     * @param timeout the socket receive timeout in milliseconds
     * @param fixedPort the fixed port to try to get a datagram socket bound to on localhost
     *                  or null to use an algorithm to sequentially bind incrementing ports
     *                  to localhost, starting at port 9878, starting over after port 65535
     *                  if needed, until an available port is found. If a port cannot be
     *                  bound after trying all ports, a SocketException is thrown.
     * @param groupAddress the multicast group to join, or null for a plain datagram socket
     * @throws SocketException
     * @throws IOException
     */
    public DiscoveryServer(int timeout, Integer fixedPort, String groupAddress) throws SocketException, IOException
    {
        if (groupAddress == null)
        {
            group = null;
        }
        else
        {
            group = InetAddress.getByName(groupAddress);
        }

        // Loops until a socket is bound. A fixed port gets a single attempt, because its bind
        // failure is rethrown.
        for (boolean retried = false; socket == null;)
        {
            if (fixedPort == null)
            {
                port = portFactory.incrementAndGet();
                // Past 65535 the counter is rewound once per construction. A second overflow means
                // every port from 9878 up has been tried.
                if (port > 65535)
                {
                    // try the range again from the start
                    if (!retried)
                    {
                        portFactory.set(LOWEST_PORT);
                        retried = true;
                        // Skips the bind attempt so that the next pass starts again at 9878.
                        continue;
                    }
                    throw new SocketException("no available port");
                }
            }
            else
            {
                port = fixedPort;
            }

            try
            {
                if (group == null)
                {
                    socket = new DatagramSocket(port);
                }
                else
                {
                    java.net.MulticastSocket mSocket = new java.net.MulticastSocket(port);
                    // The socket is assigned to the field only after the join, so a
                    // SocketException from joining leaves it null and the loop moves on to the
                    // next port.
                    try
                    {
                        mSocket.joinGroup(group);
                    }
                    catch (SocketException e)
                    {
                        mSocket.close();
                        throw e;
                    }
                    socket = mSocket;
                }
                // A timeout of 0 makes receive block indefinitely.
                socket.setSoTimeout(timeout);
            }
            catch (SocketException e)
            {
                if (fixedPort == null)
                {
                    // if we were using auto-incremental port assignment, log and move on to the next
                    log.trace("Port " + port + " already in use. Trying the next.");
                }
                else
                {
                    // if it was fixed, bubble up
                    throw e;
                }
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        // Leaves the multicast group while the socket is still open.
        if (group != null)
        {
            ((java.net.MulticastSocket)socket).leaveGroup(group);
            ((java.net.MulticastSocket)socket).disconnect();
        }

        socket.close();
    }

    public int getPort()
    {
        return port;
    }

    public DatagramSocket getSocket()
    {
        return socket;
    }

    /**
     * Waits for a packet from some remote location or times out, if
     * a timeout was supplied to the constructor.
     *
     * @param data the buffer to receive into
     * @return the received packet
     * @throws SocketTimeoutException if timed out
     * @throws IOException if the socket is down
     */
    public DatagramPacket receivePacket(byte[] data) throws SocketTimeoutException, IOException
    {
        // A datagram longer than the buffer is truncated to data.length bytes.
        DatagramPacket packet = new DatagramPacket(data, data.length);
        socket.receive(packet);

        InetAddress address = packet.getAddress();

        if (log.isTraceEnabled()) log.trace("packet received from {} on port {}: {}", address, port, new String(data));

        return packet;
    }
}
