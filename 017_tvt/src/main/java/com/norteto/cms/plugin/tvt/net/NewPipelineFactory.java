/*
 * Builds a fresh Netty handler chain for each channel that speaks the newer device protocol. The
 * chain has a read timeout at the head, then a stack of encoders for outgoing commands, then
 * framing and joining stages for incoming bytes, then parsers and decoders, and finally the
 * endpoint at the tail. Handlers constructed inside getPipeline belong to one channel. The
 * decoders and endpoint passed to the constructor are added as the same instances every time.
 * Several handlers are given the same ConnectionMachinery, so they share its session, disk and
 * connection state with whoever waits on it.
 */
package com.norteto.cms.plugin.tvt.net;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtPluginResources;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;
import com.norteto.cms.plugin.tvt.protocol.ConfigurationEncoder;
import com.norteto.cms.plugin.tvt.protocol.HeadMessageHandler;
import com.norteto.cms.plugin.tvt.protocol.LoginFailedHandler;
import com.norteto.cms.plugin.tvt.protocol.PackJoiner;
import com.norteto.cms.plugin.tvt.protocol.PtzEncoder;
import com.norteto.cms.plugin.tvt.protocol.TimelineEncoder;
import com.norteto.cms.plugin.tvt.protocol.TransportDecoder;
import com.norteto.cms.plugin.tvt.protocol.TransportEncoder;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.CommandFilter;
import com.norteto.cms.plugin.tvt.protocol.uptodate.DescriptionEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.DiscoveryData;
import com.norteto.cms.plugin.tvt.protocol.uptodate.LoginSuccessHandler;
import com.norteto.cms.plugin.tvt.protocol.uptodate.ModelEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewDescriptionParser;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewLiveStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewLoginEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewPlaybackStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.RecoverFrame;
import com.norteto.cms.plugin.tvt.protocol.uptodate.SHFLDecoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.SplitPackJoiner;
import com.norteto.cms.plugin.tvt.protocol.uptodate.SwitchStreamDecoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;

public class NewPipelineFactory implements ChannelPipelineFactory {

    private final String username;
    private final DeviceProvider.DeviceCallback callback;
    private final ConnectionMachinery cm;
    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams;
    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams;
    private final TvtPlaybackControlProvider pcp;
    /**
     * This decoder, the timeline decoder and tvtPipe are single instances that go into every
     * pipeline this factory builds, unlike the handlers created inside getPipeline.
     */
    private final TvtEventDecoder videoEventDecoder;
    private final TvtTimelineDecoder timelineDecoder;
    private final DiscoveryData discover;
    private final TvtPipeline tvtPipe;

    /**
     * The username is kept only for the description encoder built in getPipeline.
     */
    public NewPipelineFactory(String username, String password,
            DeviceProvider.DeviceCallback callback, ConnectionMachinery cm,
            ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams,
            ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams,
            TvtEventDecoder videoEventDecoder, TvtPlaybackControlProvider pcp,
            TvtTimelineDecoder timelineDecoder, DiscoveryData discover, TvtPipeline tvtPipe) {
        this.username = username;
        this.callback = callback;
        this.cm = cm;
        this.liveStreams = liveStreams;
        this.backupStreams = backupStreams;
        this.videoEventDecoder = videoEventDecoder;
        this.pcp = pcp;
        this.timelineDecoder = timelineDecoder;
        this.discover = discover;
        this.tvtPipe = tvtPipe;
    }

    /**
     * Netty 3 passes inbound events from the first handler to the last and outbound writes from
     * the last back to the first. The order of the addLast calls therefore fixes the order in
     * which each message meets these handlers.
     */
    public ChannelPipeline getPipeline() {

        final ChannelPipeline pipeline = Channels.pipeline();

        // Added with addFirst so it sits at the head and sees every inbound read. If nothing
        // arrives within TvtPipeline.READ_TIMEOUT on the shared timer, it raises a
        // ReadTimeoutException up the chain toward the endpoint.
        pipeline.addFirst("read-timeout", new ReadTimeoutHandler(
                TvtPluginResources.NETTY_TIMER, TvtPipeline.READ_TIMEOUT));
        pipeline.addLast("head-message-handler", new HeadMessageHandler());
        pipeline.addLast("transport-encoder", new TransportEncoder());
        pipeline.addLast("login-encoder", new NewLoginEncoder());
        // Here the live and playback command encoders take the ConnectionMachinery, whereas the
        // older factory hands its live encoder the live stream registry.
        pipeline.addLast("live-command-encoder", new NewLiveStreamCommandEncoder(cm));
        pipeline.addLast("ptz-encoder", new PtzEncoder());
        pipeline.addLast("timeline-encoder", new TimelineEncoder());
        pipeline.addLast("playback-command-encoder", new NewPlaybackStreamCommandEncoder(cm));
        pipeline.addLast("dvrdescription-encoder", new DescriptionEncoder(username));
        pipeline.addLast("model-encoder", new ModelEncoder());
        pipeline.addLast("configuration-encoder", new ConfigurationEncoder());
        // Incoming bytes are framed by this stage and the split-pack joiner rather than by a
        // length-field decoder. Both run before transport decoding and pack joining.
        pipeline.addLast("recover-framer", new RecoverFrame());
        pipeline.addLast("split-pack-joiner", new SplitPackJoiner());
        pipeline.addLast("transport-decoder", new TransportDecoder());
        pipeline.addLast("pack-joiner", new PackJoiner());
        pipeline.addLast("command-filter", new CommandFilter());
        // This is the only handler given the discovery data. It also receives the device callback
        // and the shared ConnectionMachinery.
        pipeline.addLast("description-parser", new NewDescriptionParser(callback, cm, discover));
        pipeline.addLast("switch-video-stream", new SwitchStreamDecoder(backupStreams));
        // This one decoder gets both stream registries and the playback control provider, while
        // the switch decoder just before it sees only the backup streams.
        pipeline.addLast("recover-video-frame", new SHFLDecoder(liveStreams, backupStreams, pcp));
        // The failure and success handlers sit next to each other, and both share cm with the
        // command encoders and the description parser.
        pipeline.addLast("login-failed-handler", new LoginFailedHandler(cm));
        pipeline.addLast("login-success-handler", new LoginSuccessHandler(cm));
        pipeline.addLast("video-event-decoder", videoEventDecoder);
        pipeline.addLast("timeline-decoder", timelineDecoder);
        // tvtPipe is the tail: it receives whatever inbound events get past every earlier handler,
        // and anything it writes travels back through the whole chain.
        pipeline.addLast("endpoint", tvtPipe);

        return pipeline;
    }
}
