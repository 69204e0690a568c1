/*
 * Streams recorded video of one channel between two dates from a TVT connection and hands each
 * frame to a callback as H.264. start registers the provider in the shared backup listener
 * registry and sends a start command. frameReceived forwards each frame and sends pull commands
 * that keep the device sending. stop unregisters the provider and sends a stop command. The
 * connection's protocol flag, read once at construction, picks one of two command sets: the older
 * one uses a counted frame window, the newer one uses session byte arrays and a running pull
 * counter. initialize must run before the first frame arrives.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.PlaybackStreamCommandEncoder;
import com.norteto.cms.plugin.tvt.protocol.uptodate.NewPlaybackStreamCommandEncoder;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

import org.jboss.netty.channel.Channels;

public class TvtBackupStreamProvider implements VideoStreamProvider2, TVTVideoSessionProvider {

    /**
     * Size of one pull step for the older protocol: start asks for two steps of frames, and each
     * later pull extends the request by one step.
     */
    private static final int INCREMENT = 1000;

    private final TvtConnection conn;

    private final ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup;

    private final int channel;
    private final Date startDate;
    private final Date endDate;

    private VideoStreamCallback2 callback;

    private int requested;
    private int received;

    private final boolean isNewVersion;
    /**
     * Channel session bytes are filled randomly once per provider and reused across restarts,
     * while videoSession is refilled on every start.
     */
    private final byte[] chSession = new byte[16];
    private final byte[] videoSession = new byte[16];

    private int counter = 0;
    
    public TvtBackupStreamProvider(TvtConnection conn, ChannelListenerSupport<Integer, TvtBackupStreamProvider> backup, int channel, Date startDate, Date endDate) {
        this.conn = conn;
        this.backup = backup;
        isNewVersion = this.conn.isNewVersion();
        // Newer devices address channels by the id string at this index in the connection's
        // channel list, parsed as an int; older ones use the index itself, which start turns into
        // a one-bit mask.
        this.channel = isNewVersion ? Integer.parseInt(this.conn.getChannelsId()[channel]) : channel;
        this.startDate = startDate;
        this.endDate = endDate;
        new Random().nextBytes(chSession);
    }

    @Override
    public void initialize(VideoStreamCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void start(VideoStreamSettings settings) {
        // Registered under the resolved channel number, which stop must use again to remove this
        // provider.
        backup.addListener(channel, this);
        if (!isNewVersion) {
            Channels.write(conn.getChannel(),
                            new PlaybackStreamCommandEncoder.PlaybackStartCommand(1 << channel, startDate, endDate, PlaybackStreamCommandEncoder.BACKUP));
            received = 0;
            requested = INCREMENT * 2;
            Channels.write(conn.getChannel(),
                            new PlaybackStreamCommandEncoder.PlaybackPullCommand(requested, PlaybackStreamCommandEncoder.BACKUP));
        } else {
            counter = 0;
            new Random().nextBytes(videoSession);
            Channels.write(conn.getChannel(),
                            new NewPlaybackStreamCommandEncoder.PlaybackStartCommand(channel, chSession, videoSession, startDate, endDate));
        }
    }

    @Override
    public void stop() {
        backup.removeListener(channel, this);
        if (!isNewVersion) {
            Channels.write(conn.getChannel(),
                    new PlaybackStreamCommandEncoder.PlaybackStopCommand(PlaybackStreamCommandEncoder.BACKUP));
        } else {
            Channels.write(conn.getChannel(),
                    new NewPlaybackStreamCommandEncoder.PlaybackStopCommand(channel, chSession, videoSession));
        }
    }

    @Override
    public boolean hasToBeRestarted(VideoStreamSettings settings) {
        return false;
    }

    public void frameReceived(ByteBuffer data, Date extra) {
        if (!isNewVersion) {
            // Extends the request whenever less than one step is still outstanding: with requested
            // at 2000, the 1000th frame makes received 1000, which reaches 2000 - 1000, so
            // requested becomes 3000 and a pull for 3000 is sent; the next pull follows at frame
            // 2000.
            if (++received >= requested - INCREMENT) {
                requested += INCREMENT;
                Channels.write(conn.getChannel(),
                        new PlaybackStreamCommandEncoder.PlaybackPullCommand(requested, PlaybackStreamCommandEncoder.BACKUP));
            }
        } else {
            // The newer protocol sends one pull per received frame, numbered 1, 2, 3 and so on
            // from the counter reset in start.
            Channels.write(conn.getChannel(),
                            new NewPlaybackStreamCommandEncoder.PlaybackPullCommand(channel, chSession, videoSession, ++counter));
        }

        // Each frame is passed on as H.264 only after any pull for it has been written.
        callback.dataReceived(data, "h264", extra);
    }

    public void endOfStream() {
        callback.endOfStream();
    }
    @Override
    public byte[] getChannelSession() {
        return chSession;
    }

    @Override
    public byte[] getVideoSession() {
        return videoSession;
    }
}
