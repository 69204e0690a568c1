/*
 * Changes the device's API port. It writes two configuration messages over the current connection
 * and waits for each write. It then updates the stored port and reports a lost connection so the
 * caller reconnects.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.SettingsProvider;
import com.norteto.cms.plugin.tvt.protocol.ConfigurationEncoder;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtSettingsProvider implements SettingsProvider {
    
    private static final Logger log = LoggerFactory.getLogger(TvtSettingsProvider.class);
    private final TvtDeviceProvider tvtDeviceProvider;
    private final ConnectionListener callback;

    public TvtSettingsProvider(TvtDeviceProvider tvtDeviceProvider, ConnectionListener callback) {
        this.tvtDeviceProvider = tvtDeviceProvider;
        this.callback = callback;
    }

    @Override
    public void setPort(int port) throws Exception {
        log.debug("Setting TVT API port to {}", port);
        try {
            //apply configuration change and disconnect
            Channel conn = tvtDeviceProvider.getConnection().getChannel();
            // Both messages go over the existing connection before the stored port changes; a
            // failed write throws and skips the later steps.
            write(conn, new ConfigurationEncoder.NetworkConfigurationMessage());
            write(conn, new ConfigurationEncoder.SetApiPortMessage(port));
            //trigger internal update when connection lost
            tvtDeviceProvider.setPort(port);
            //trigger external update
            callback.connectionLost();
        } catch (Exception e) {
            log.warn("Unable to change port", e);
            throw e;
        } catch (Throwable t) {
            log.error("Unexpected error", t);
            throw (Error) t;
        }
    }

    /**
     * Blocks until the write completes and rethrows its failure cause, which turns Netty's
     * asynchronous write into a synchronous step.
     */
    private static void write(Channel channel, Object msg) throws Throwable {
        ChannelFuture future = channel.write(msg);
        future.await();
        assert future.isDone() && !future.isCancelled();
        if (!future.isSuccess()) {
            assert future.getCause() != null;
            throw future.getCause();
        }
    }
}
