/*
 * One channel's playback video stream. start and stop register and unregister it with the shared
 * control provider, which calls connect and disconnect to open or close its device connection.
 * Frames the provider releases on schedule go unchanged to this stream's callback as h264 data.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.hikvision.protocol.HikvisionHttpClientConnector;

import java.awt.image.BufferedImage;
import java.util.Date;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionPlaybackStreamProvider implements VideoStreamProvider {

  private static final Logger log = LoggerFactory.getLogger(HikvisionPlaybackStreamProvider.class);
  private VideoStreamCallback callback;
  private final String channelId;
  private final HikvisionPlaybackControlProvider playbackControl;
  private final ConnectionListener listener;
  private final HikvisionSessionProvider session;
  /**
   * Replaced on each connect; disconnect disposes the latest connector, so it needs an earlier
   * connect.
   */
  private HikvisionHttpClientConnector conn;

  public HikvisionPlaybackStreamProvider(HikvisionSessionProvider session, String chId, HikvisionPlaybackControlProvider control, ConnectionListener listener) {
    this.session = session;
    this.playbackControl = control;
    this.channelId = chId;
    this.listener = listener;
  }

  @Override
  public void initialize(VideoStreamCallback callback) {
    this.callback = callback;
  }

  Channel connect() {
    // Each call builds a new connector that is given the control provider. On failure, the
    // connection listener hears of the loss and null is returned, which StartThread skips.
    conn = new HikvisionHttpClientConnector(playbackControl, session, channelId);
    if (!conn.connect()) {
      log.warn("Error connection channel {}", channelId);
      listener.connectionLost();
      return null;
    }
    else {
      return conn.getChannel();
    }
  }

  void disconnect() {
    conn.dispose();
  }

  @Override
  public void start() {
    playbackControl.addListener(channelId, this);
  }

  @Override
  public void stop() {
    playbackControl.removeListener(channelId, this);
  }

  @Override
  public boolean decode(byte[] imageBytes, BufferedImage img) {
    return false;
  }

  @Override
  public void setPreferredResolution(int width, int height) {
  }

  @Override
  public String getCodecName() {
    return "h264";
  }

  /**
   * Called from the control provider's play thread when a frame is due.
   */
  public void frameReceived(byte[] frame, Date timestamp) {
    callback.dataReceived(frame, timestamp);
  }

}
