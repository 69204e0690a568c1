/*
 * Builds a fresh Netty handler chain for each channel that speaks the older device protocol. It
 * keeps the same head timeout, encoder stack and tail endpoint as the newer factory. Incoming
 * bytes are framed with a length-field decoder, sub-commands are filtered, video frames are
 * decoded in a single stage, and a description decoder sits near the tail; there is no
 * login-success handler. The certifier info provider is shared by the sub-command filter and the
 * video frame decoder. ConnectionMachinery goes to the description parser, the login-failure
 * handler and the description decoder.
 */
package com.norteto.cms.plugin.tvt.net;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtPluginResources;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;
import com.norteto.cms.plugin.tvt.protocol.ConfigurationEncoder;
import com.norteto.cms.plugin.tvt.protocol.DescriptionParser;
import com.norteto.cms.plugin.tvt.protocol.HeadMessageHandler;
import com.norteto.cms.plugin.tvt.protocol.LiveStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.LoginEncoder;
import com.norteto.cms.plugin.tvt.protocol.LoginFailedHandler;
import com.norteto.cms.plugin.tvt.protocol.PackJoiner;
import com.norteto.cms.plugin.tvt.protocol.PlaybackStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.PtzEncoder;
import com.norteto.cms.plugin.tvt.protocol.SubCommandFilter;
import com.norteto.cms.plugin.tvt.protocol.TimelineEncoder;
import com.norteto.cms.plugin.tvt.protocol.TransportDecoder;
import com.norteto.cms.plugin.tvt.protocol.TransportEncoder;
import com.norteto.cms.plugin.tvt.protocol.TvtDescriptionDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtDescriptionEncoder;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;
import com.norteto.cms.plugin.tvt.protocol.VideoFrameDecoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;

public class PipelineFactory implements ChannelPipelineFactory {
  private final DeviceProvider.DeviceCallback callback;

  private final ConnectionMachinery cm;

  private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams;
  private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams;

  private final TvtPlaybackControlProvider pcp;

  private final TvtEventDecoder videoEventDecoder;
  private final TvtTimelineDecoder timelineDecoder;

  private final TvtPipeline tvtPipe;
  private CertifierInfoProvider certifierInfoProvider;

  /**
   * Username and password are not stored. The event decoder, timeline decoder and tvtPipe are
   * reused as the same instances in every pipeline built.
   */
  public PipelineFactory(String username, String password, DeviceProvider.DeviceCallback callback,
      ConnectionMachinery cm, ChannelListenerSupport<Integer, TvtVideoStreamProvider> liveStreams,
      ChannelListenerSupport<Integer, TvtBackupStreamProvider> backupStreams, TvtEventDecoder videoEventDecoder,
      TvtPlaybackControlProvider pcp, TvtTimelineDecoder timelineDecoder, TvtPipeline tvtPipe,
      CertifierInfoProvider certifierInfoProvider) {

    this.callback = callback;
    this.cm = cm;

    this.liveStreams = liveStreams;
    this.backupStreams = backupStreams;
    this.videoEventDecoder = videoEventDecoder;
    this.pcp = pcp;
    this.timelineDecoder = timelineDecoder;
    this.tvtPipe = tvtPipe;
    this.certifierInfoProvider = certifierInfoProvider;
  }

  @Override
  public ChannelPipeline getPipeline() {
    // Each call returns a new pipeline whose constructed handlers belong to one channel. Inbound
    // events run through the handlers first to last, and outbound writes run last to first.
    ChannelPipeline pipeline = Channels.pipeline();

    pipeline.addFirst("read-timeout", new ReadTimeoutHandler(TvtPluginResources.NETTY_TIMER, TvtPipeline.READ_TIMEOUT));
    pipeline.addLast("head-message-handler", new HeadMessageHandler());
    pipeline.addLast("transport-encoder", new TransportEncoder());
    pipeline.addLast("login-encoder", new LoginEncoder());
    // This live encoder receives the live stream registry, not the ConnectionMachinery.
    pipeline.addLast("live-command-encoder", new LiveStreamCommandEncoder(liveStreams));
    pipeline.addLast("ptz-encoder", new PtzEncoder());
    pipeline.addLast("timeline-encoder", new TimelineEncoder());
    pipeline.addLast("playback-command-encoder", new PlaybackStreamCommandEncoder());
    pipeline.addLast("dvrdescription-encoder", new TvtDescriptionEncoder());
    pipeline.addLast("configuration-encoder", new ConfigurationEncoder());
    // The length field is the four bytes at offset 4 and counts only the bytes after it, and
    // nothing is stripped. For example, if those bytes hold 100, the emitted frame is 4 + 4 + 100
    // = 108 bytes with its header intact. The Integer.MAX_VALUE cap rejects no frame shorter than
    // that bound.
    pipeline.addLast("framer", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 4, 4));
    pipeline.addLast("transport-decoder", new TransportDecoder());
    pipeline.addLast("pack-joiner", new PackJoiner());
    // Shares certifierInfoProvider with the video frame decoder two stages later.
    pipeline.addLast("subcommand-filter", new SubCommandFilter(certifierInfoProvider));
    pipeline.addLast("description-parser", new DescriptionParser(callback, cm));
    pipeline.addLast("video-frame-decoder", new VideoFrameDecoder(liveStreams, backupStreams, pcp, certifierInfoProvider));
    pipeline.addLast("login-failed-handler", new LoginFailedHandler(cm));
    pipeline.addLast("video-event-decoder", videoEventDecoder);
    pipeline.addLast("timeline-decoder", timelineDecoder);
    // A second handler built with the callback and cm. Placed after the event and timeline
    // decoders, it sees only what reaches it past those stages.
    pipeline.addLast("dvrdescription-decoder", new TvtDescriptionDecoder(callback, cm));
    // The endpoint at the tail gets what every earlier handler passes on, and its writes travel
    // back through all the encoders.
    pipeline.addLast("endpoint", tvtPipe);

    return pipeline;
  }
}
