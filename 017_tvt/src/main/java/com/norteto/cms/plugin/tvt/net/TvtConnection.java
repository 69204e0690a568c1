/*
 * Opens one TCP connection to a device, logs in through a Netty pipeline and reports the outcome
 * as a Device.Status. The constructor picks the old or new event and timeline decoders from the
 * new-version flag, and creates the ConnectionMachinery, KeepAlive and DiscoveryData. These three
 * are reused by every later connect call. connect builds the pipeline, opens the socket, waits on
 * the ConnectionMachinery for the login result, and starts keep-alive writes only on success.
 * Every failed step calls disconnect, which stops keep-alive, clears login state and closes the
 * channel.
 */
package com.norteto.cms.plugin.tvt.net;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.tvt.TvtBackupStreamProvider;
import com.norteto.cms.plugin.tvt.TvtPlaybackControlProvider;
import com.norteto.cms.plugin.tvt.TvtPluginResources;
import com.norteto.cms.plugin.tvt.TvtVideoStreamProvider;
import com.norteto.cms.plugin.tvt.protocol.OldTvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.DiscoveryData;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewTvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewTvtTimelineDecoder;

import java.net.SocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class TvtConnection {
  /**
   * Used three times: as the socket connect option, as the wait on the connect future, and as the
   * wait for login. A call to connect can therefore block for about 10 s plus 10 s.
   */
  private static final int CONN_TIMEOUT = 10 * 1000;
  /**
   * Milliseconds between empty keep-alive writes once connected.
   */
  private static final long CLIENT_KEEP_ALIVE_DELAY = 7500;

  private final SocketAddress address;
  private final String username;
  private final String password;
  private final DeviceProvider.DeviceCallback callback;
  private final ClientBootstrap bootstrap;

  private final ConnectionMachinery cm;
  private final KeepAlive keepAlive;

  private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;
  private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;

  private final TvtPlaybackControlProvider pcp;

  private final TvtEventDecoder videoEventDecoder;
  private Channel channel;
  private final TvtTimelineDecoder timelineDecoder;

  private final boolean isNewVersion;

  private final DiscoveryData discover;

  private final CertifierInfoProvider certifierInfoProvider;

  public TvtConnection(SocketAddress address, String username, String password, DeviceProvider.DeviceCallback callback,
      ChannelListenerSupport<Integer, TvtVideoStreamProvider> live,
      ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup, TvtPlaybackControlProvider pcp,
      boolean isNewVersion, CertifierInfoProvider certifierInfoProvider) {
    this.address = address;
    this.username = username;
    this.password = password;
    this.callback = callback;
    this.live = live;
    this.backup = backup;
    this.pcp = pcp;
    this.isNewVersion = isNewVersion;

    bootstrap = new ClientBootstrap();
    bootstrap.setFactory(TvtPluginResources.CHANNEL_FACTORY);
    bootstrap.setOption("tcpNoDelay", true);
    bootstrap.setOption("keepAlive", true);
    bootstrap.setOption("connectTimeoutMillis", CONN_TIMEOUT);
    // Channel buffers default to little-endian, so handlers that read multi-byte fields from these
    // buffers read them little-endian.
    bootstrap.setOption("bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));

    cm = new ConnectionMachinery(isNewVersion);
    keepAlive = new KeepAlive(CLIENT_KEEP_ALIVE_DELAY);

    // The decoders are chosen once per connection, and the new timeline decoder gets this
    // connection as a reference.
    if (!isNewVersion) {
      videoEventDecoder = new OldTvtEventDecoder();
      timelineDecoder = new TvtTimelineDecoder();
    } else {
      videoEventDecoder = new NewTvtEventDecoder();
      timelineDecoder = new NewTvtTimelineDecoder(this);
    }

    this.certifierInfoProvider = certifierInfoProvider;
    discover = new DiscoveryData();
  }

  public Device.Status connect() {
    TvtPipeline pipeline = new TvtPipeline(username, password, isNewVersion, callback, cm, live, backup, videoEventDecoder,
        pcp, timelineDecoder, discover, certifierInfoProvider);

    // A new TvtPipeline is built on every call, but it receives the same decoders,
    // ConnectionMachinery and DiscoveryData each time.
    bootstrap.setPipeline(pipeline.initPipeline());

    ChannelFuture future = bootstrap.connect(address);
    // Stored before the wait so that disconnect can close the channel even when the connect
    // attempt fails.
    channel = future.getChannel();
    // UNREACHABLE covers both a connect that does not finish within 10 s and one that finishes
    // with an error.
    if (!future.awaitUninterruptibly(CONN_TIMEOUT) || !future.isSuccess()) {
      disconnect();

      return Device.Status.UNREACHABLE;
    }

    // The latch must be emptied within 10 s. One rejection does it alone, while a success needs
    // two countdowns. If neither happens in time, the device counts as INCOMPATIBLE.
    if (!cm.wait(CONN_TIMEOUT)) {
      disconnect();

      return Device.Status.INCOMPATIBLE;
    }
    // Reached when the latch is empty but no success set the flag, for example after
    // setUnauthorized.
    if (!cm.isAuthorized()) {
      disconnect();
      return Device.Status.UNAUTHORIZED;
    }

    keepAlive.start(channel);
    return Device.Status.SUCCESS;
  }

  /**
   * Stops keep-alive before closing, so the pending task finds the flag cleared and writes
   * nothing. It then clears the login flags and blocks until the close completes. The channel is
   * null only if connect was never called.
   */
  public void disconnect() {
    keepAlive.stop();
    cm.disconnect();
    if (channel != null) {
      channel.close().awaitUninterruptibly();
    }
  }

  public Channel getChannel() {
    return channel;
  }

  public TvtEventDecoder getVideoEventDecoder() {
    return videoEventDecoder;
  }

  public TvtTimelineDecoder getTimelineDecoder() {
    return timelineDecoder;
  }

  /**
   * Reads from the DiscoveryData that connect passes into the pipeline.
   */
  public String[] getChannelsId() {
    return discover.getChannelsId();
  }

  public boolean isNewVersion() {
    return isNewVersion;
  }
}
