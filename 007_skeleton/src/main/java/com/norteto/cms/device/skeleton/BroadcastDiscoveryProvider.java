/*
 * Runs a UDP discovery search on a background thread. Searcher opens a DiscoveryServer socket,
 * broadcasts the subclass's search message (built with the server's receiving port) through a
 * BroadcastClient sharing that socket, then receives replies until the provider's searcher field
 * no longer refers to it. Each reply is parsed by the subclass, and any non-null map goes to the
 * callback. start and stop synchronize on the provider, and the volatile field is how a stop
 * reaches the running loop.
 */
package com.norteto.cms.device.skeleton;

import com.norteto.cms.device.skeleton.discovery.BroadcastClient;
import com.norteto.cms.device.skeleton.discovery.DiscoveryServer;
import com.norteto.cms.device.spi.DiscoveryProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BroadcastDiscoveryProvider
        implements DiscoveryProvider
{
    private static final Logger log = LoggerFactory.getLogger(BroadcastDiscoveryProvider.class);
    /**
     * Null means stopped. The running Searcher compares this field with itself on each pass, so
     * clearing or replacing it ends the old search.
     */
    private volatile Searcher searcher;

    protected abstract byte[] getSearchMessage(int port);

    protected abstract int getSearchPort();

    protected abstract Integer getReceivePort();

    protected abstract Map<String, String> parseResponseMessage(InetAddress address, byte[] data);

    protected abstract int getResponseMessageLength();

    protected abstract String[] characterizingKeys();

    protected abstract String getIp();

    @Override
    public final synchronized void start(DiscoveryCallback callback)
            throws IllegalStateException
    {
        if (searcher != null)
        {
            throw new IllegalStateException("already started");
        }
        searcher = new Searcher(callback);
        new Thread(searcher, getClass().getSimpleName() + " search thread").start();
    }

    @Override
    public final synchronized void stop()
    {
        // Nothing is interrupted here; the loop exits only after its current receive returns or
        // times out.
        searcher = null;
    }

    @Override
    public boolean areTheSame(Map<String, String> d1, Map<String, String> d2)
    {
        for (String key : characterizingKeys())
        {
            // notEqual treats two nulls as equal, so a key absent from both maps still counts as a
            // match.
            if (ObjectUtils.notEqual(d1.get(key), d2.get(key)))
            {
                return false;
            }
        }
        return true;
    }

    private class Searcher
            implements Runnable
    {
        private final DiscoveryCallback callback;

        private Searcher(DiscoveryCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void run()
        {
            DiscoveryServer server = null;
            BroadcastClient client = null;
            try
            {
                server = new DiscoveryServer(1000, getReceivePort(), getIp());
                client = new BroadcastClient(getIp(), server.getSocket());
                // The search message is given the server's own port, the one the replies are read
                // from.
                client.sendPacket(getSearchMessage(server.getPort()), getSearchPort());

                while (searcher == this)
                {
                    // The buffer is one byte longer than the largest valid reply. With a length of
                    // 64, the buffer is 65 bytes, so a 65-byte receive means the datagram did not
                    // fit and was cut short.
                    byte[] response = new byte[getResponseMessageLength() + 1];
                    try
                    {
                        final DatagramPacket packet = server.receivePacket(response);
                        if (packet.getLength() == response.length)
                        {
                            log.debug("truncated packet received");
                            continue;
                        }
                        // The copy is trimmed to the bytes actually received, so the parser never
                        // sees leftover zero bytes.
                        final Map<String, String> result = parseResponseMessage(packet.getAddress(), Arrays.copyOf(response, packet.getLength()));
                        if (result != null)
                        {
                            log.trace("valid packet received");
                            callback.found(result);
                            continue;
                        }
                        log.trace("invalid packet received");
                    }
                    catch (Exception e)
                    {
                        // A receive timeout is expected; any other I/O failure ends the search.
                        if (e instanceof SocketTimeoutException)
                        {
                            continue;
                        }
                        if (e instanceof IOException)
                        {
                            // Rethrown so the outer catch ends the whole search.
                            throw e;
                        }
                        // Anything else, such as a failure in the parser or the callback, skips
                        // only this reply.
                        log.warn("exception while handling a response", e);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure ends the search and clears the searcher field unless a new start replaced it.
                log.warn("exception in method 'search'", ex);
                synchronized (BroadcastDiscoveryProvider.this)
                {
                    if (searcher == this)
                    {
                        searcher = null;
                    }
                }
            }
            finally
            {
                // Either resource may still be null if setup failed partway, so each is closed
                // only if it was created.
                if (server != null)
                {
                    try
                    {
                        server.close();
                    }
                    catch (IOException ignored)
                    {/* ignored */}
                }
                if (client != null)
                {
                    client.close();
                }
            }
        }
    }
}
