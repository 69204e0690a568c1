/*
 * Controls a live H.264 stream for one channel of a TVT device and passes the received frames to
 * its callback. start and stop register this provider in the shared per-channel listener set and
 * write live-stream commands to the Netty channel. In the old protocol, the first listener sends
 * START, the last one STOP, and any other change sends CHANGE. In the new protocol each provider
 * sends its own start or stop command with its channel session and video session. initialize and
 * start must run before frames arrive or stop is called, because frameReceived uses the callback
 * and stop reads the stored settings.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.LiveStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewLiveStreamCommandEncoder;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public class TvtVideoStreamProvider implements VideoStreamProvider2, TVTVideoSessionProvider {

    private final Channel channel;
    private final int channelIndex;
    private final ChannelListenerSupport<Integer, TvtVideoStreamProvider> live;
    private VideoStreamSettings settings;
    private VideoStreamCallback2 callback;

    private final boolean isNewVersion;

    /**
     * chSession is random and fixed for the life of this provider, while videoSession gets fresh
     * random bytes on each new-protocol start.
     */
    private final byte[] chSession;
    private final byte[] videoSession;

    public TvtVideoStreamProvider(TvtConnection conn, int channelIndex, ChannelListenerSupport<Integer, TvtVideoStreamProvider> video) {
        this.chSession = new byte[16];
        this.videoSession = new byte[16];

        this.channel = conn.getChannel();
        this.live = video;
        this.channelIndex = channelIndex;

        this.isNewVersion = conn.isNewVersion();

        new Random().nextBytes(this.chSession);
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void start(VideoStreamSettings vss) {
        settings = vss;
        if (!isNewVersion) {
            // addListener reports whether this is the channel's first listener, which decides
            // between START and CHANGE.
            if (live.addListener(channelIndex, this)) {
                Channels.write(channel, new LiveStreamCommandEncoder.LiveCommand(LiveStreamCommandEncoder.START));
            } else {
                Channels.write(channel, new LiveStreamCommandEncoder.LiveCommand(LiveStreamCommandEncoder.CHANGE));
            }
        } else {
            // Each start gets a new video session, and the matching stop command sends that same
            // value.
            new Random().nextBytes(this.videoSession);

            live.addListener(channelIndex, this);
            Channels.write(channel, new NewLiveStreamCommandEncoder.NewLiveCommand(0x501, channelIndex, vss.isHighQuality(), this.chSession, this.videoSession));
        }
    }

    @Override
    public void stop() {
        if (!isNewVersion) {
            // removeListener reports whether the last listener left, which decides between STOP
            // and CHANGE.
            if (live.removeListener(channelIndex, this)) {
                Channels.write(channel, new LiveStreamCommandEncoder.LiveCommand(LiveStreamCommandEncoder.STOP));
            } else {
                Channels.write(channel, new LiveStreamCommandEncoder.LiveCommand(LiveStreamCommandEncoder.CHANGE));
            }
        } else {
            live.removeListener(channelIndex, this);
            Channels.write(channel, new NewLiveStreamCommandEncoder.NewLiveCommand(0x0502, channelIndex, settings.isHighQuality(), this.chSession, this.videoSession));
        }
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings vss) {
        // Only a change in the quality flag requires a restart; other settings are taken as they
        // are.
        return settings.isHighQuality() != vss.isHighQuality();
    }

    public boolean isHighQuality() {
        return settings.isHighQuality();
    }

    public void frameReceived(ByteBuffer bb, Date timestamp) {
        // Every frame is passed on with the codec name "h264".
        callback.dataReceived(bb, "h264", timestamp);
    }

    @Override
    public byte[] getChannelSession() {
        return this.chSession;
    }

    @Override
    public byte[] getVideoSession() {
        return this.videoSession;
    }
}
