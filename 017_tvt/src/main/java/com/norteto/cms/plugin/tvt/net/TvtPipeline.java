/*
 * Builds the Netty 3 channel pipeline for a TVT device connection and acts as its upstream handler
 * for the login step and for failures. initPipeline picks one of two pipeline factories by the
 * isNewVersion flag and hands each the shared connection state, stream registries, decoders and
 * this handler. When the device's head message arrives, the handler removes HeadMessageHandler and
 * writes a LoginMessage with the stored credentials; every other message is passed on. Exceptions
 * and channel closes both end in one path that disconnects the ConnectionMachinery and reports the
 * loss to the device callback, but only while it still reports a connection.
 */
package com.norteto.cms.plugin.tvt.net;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;
import com.norteto.cms.plugin.tvt.protocol.HeadMessageHandler;
import com.norteto.cms.plugin.tvt.protocol.LoginMessage;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.DiscoveryData;

import java.nio.channels.ClosedChannelException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultExceptionEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtPipeline extends SimpleChannelUpstreamHandler {

    static final int READ_TIMEOUT = 15;

    private static final Logger log = LoggerFactory.getLogger(TvtPipeline.class);

    private final String username;
    private final String password;

    private final boolean isNewVersion;

    private final DeviceProvider.DeviceCallback callback;
    private final ConnectionMachinery cm;

    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams;
    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams;
    private final TvtPlaybackControlProvider pcp;

    private final TvtEventDecoder videoEventDecoder;
    private final TvtTimelineDecoder timelineDecoder;

    private final DiscoveryData discover;

    private final CertifierInfoProvider certifierInfoProvider;

    public TvtPipeline(String username, String password, boolean isNewVersion, DeviceProvider.DeviceCallback callback,
            ConnectionMachinery cm, ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams,
            ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams, TvtEventDecoder videoEventDecoder,
            TvtPlaybackControlProvider pcp, TvtTimelineDecoder timelineDecoder, DiscoveryData discover,
            CertifierInfoProvider certifierInfoProvider) {
        this.username = username;
        this.password = password;
        this.isNewVersion = isNewVersion;
        this.callback = callback;
        this.cm = cm;
        this.liveStreams = liveStreams;
        this.backupStreams = backupStreams;
        this.videoEventDecoder = videoEventDecoder;
        this.pcp = pcp;
        this.timelineDecoder = timelineDecoder;
        this.discover = discover;
        this.certifierInfoProvider = certifierInfoProvider;
    }

    public ChannelPipeline initPipeline() {

        // The new-protocol factory receives the DiscoveryData and no certifier provider, while the
        // old one receives the certifier provider and no DiscoveryData; the two take their
        // arguments in different orders, so keep each call matched to its constructor.
        if (isNewVersion) {
            return new NewPipelineFactory(username, password, callback, cm, liveStreams, backupStreams,
                    videoEventDecoder, pcp, timelineDecoder, discover, this).getPipeline();
        } else {
            return new PipelineFactory(username, password, callback, cm, liveStreams, backupStreams, videoEventDecoder,
                    pcp, timelineDecoder, this, certifierInfoProvider).getPipeline();
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (e.getMessage() instanceof HeadMessageHandler.HeadMessage) {
            // HeadMessageHandler throws CorruptedFrameException on any buffer whose first four
            // bytes are not the head magic, so it must leave the pipeline before the device's
            // later replies arrive.
            e.getChannel().getPipeline().remove(HeadMessageHandler.class);
            // The credentials given to the constructor go out as the first message after the head;
            // LoginEncoder turns a LoginMessage into its fixed 136-byte frame.
            final LoginMessage m = new LoginMessage(username, password);
            e.getChannel().write(m);
        } else {
            ctx.sendUpstream(e);
        }

    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {

        // Failures while not connected are dropped without logging or callback, and in either case
        // the exception event is not forwarded upstream.
        if (cm.isConnected()) {
            log.warn("Exception caught in pipeline:", e.getCause());

            cm.disconnect();

            // connectionLost runs on a fresh thread, so the Netty I/O thread that delivered this
            // event does not wait for it; the callback may therefore still be running after this
            // method returns.
            new Thread() {
                @Override
                public void run() {
                    callback.connectionLost();
                };
            }.start();
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // A close by the peer is reported like a pipeline exception.
        exceptionCaught(ctx, new DefaultExceptionEvent(e.getChannel(), new ClosedChannelException()));
    }
}
