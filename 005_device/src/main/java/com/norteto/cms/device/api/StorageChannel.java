package com.norteto.cms.device.api;

import com.norteto.cms.device.impl.VideoStreamFactoryProvider;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Access to the recordings of one channel.
 */
public final class StorageChannel {

    private final Channel channel;

    StorageChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /** A new playback stream of the channel; start it to play. */
    public VideoStream getLiveVideoStream() {
        VideoStream stream = new VideoStream(VideoStreamFactoryProvider.getPlaybackFactory(channel));
        // the frames move the play date, so the control's listeners follow the playback
        stream.addVideoStreamListener(new VideoStreamAdapter() {
            @Override
            public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
                PlaybackControl control = getPlaybackControl();
                if (control != null) {
                    control.setPlayDate(timestamp);
                }
            }
        });
        return stream;
    }

    /** The playback control of the device, or null. */
    public PlaybackControl getPlaybackControl() {
        return channel.getParent().getPlaybackControl();
    }
}
