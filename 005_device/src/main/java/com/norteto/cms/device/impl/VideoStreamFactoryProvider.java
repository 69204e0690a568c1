/*
 * Static entry point that builds a factory for each way of viewing a channel: live, playback,
 * backup between two dates, and playback session. Each real factory is paired with a dummy
 * fallback in DelegateStreamFactory, so callers always get a non-null provider even when the
 * device is offline or lacks the service.
 */
package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.spi.PlaybackSessionProvider;

import java.util.Date;

public final class VideoStreamFactoryProvider {
  
  public static VideoStreamFactory getLiveFactory(Channel channel) {
    VideoStreamFactory videoStream = new LiveVideoStreamFactory(channel);
    VideoStreamFactory backupStream = DummyVideoStreamFactory.INSTANCE;
    return new DelegateStreamFactory(videoStream, backupStream);
  }
  
  public static VideoStreamFactory getPlaybackFactory(Channel channel) {
    VideoStreamFactory videoStream = new PlaybackVideoStreamFactory(channel);
    VideoStreamFactory backupStream = DummyVideoStreamFactory.INSTANCE;
    return new DelegateStreamFactory(videoStream, backupStream);
  }
  
  public static VideoStreamFactory getBackupFactory(Channel channel, Date from, Date to) {
    VideoStreamFactory videoStream = new BackupVideoStreamFactory(channel, from, to);
    // Backup uses the fallback that signals end of stream at once, while the other modes use one
    // that stays silent.
    VideoStreamFactory backupStream = DummyBackupStreamFactory.INSTANCE;
    return new DelegateStreamFactory(videoStream, backupStream);
  }
  
  public static VideoStreamFactory getPlaybackSessionFactory(Channel channel, PlaybackSessionProvider sessionProvider) {
    VideoStreamFactory videoStream = new PlaybackSessionVideoStreamFactory(channel, sessionProvider);
    VideoStreamFactory backupStream = DummyVideoStreamFactory.INSTANCE;
    return new DelegateStreamFactory(videoStream, backupStream);
  }
  
  private VideoStreamFactoryProvider() {}
  
}
