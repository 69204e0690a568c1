/*
 * Supplies a multipanel view for one recorded channel: a lazily built video component fed by the
 * channel's live stream, a "[REC]" overlay, a yellow border, and a lookup holding the channel.
 * Each built component records itself in a static channel map while it sits in a displayed
 * hierarchy, so stopChannel can stop every view of a channel. A stream listener writes start and
 * stop entries to the GUI activity log through a simplifier. Providers compare equal by channel
 * alone.
 */
package com.norteto.cms.ui.multistorage;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.cms.ui.videopanel.VideoComponent;
import com.norteto.ui.multipanel.ViewProvider;
import com.norteto.util.thread.ActionSimplifier;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.openide.util.Lookup;
import org.openide.util.Pair;
import org.openide.util.lookup.Lookups;

public class StorageViewProvider implements ViewProvider {

    /**
     * Static and shared by every provider; it is filled and emptied by the ancestor listener in
     * getComponent.
     */
    private static final SetMultimap<Channel, VideoComponent> CHANNEL_VCS = HashMultimap.create();

    static boolean stopChannel(Channel channel) {
        // Guava returns an empty view for an unknown channel, so the method returns false when no
        // component of that channel is in place.
        final Set<VideoComponent> vcSet = CHANNEL_VCS.get(channel);
        if (!vcSet.isEmpty()) {
            vcSet.forEach(VideoComponent::stop);
            return true;
        }
        return false;
    }

    // a stop followed by a start within five minutes cancels out both log entries
    private static final ActionSimplifier<Channel, Pair<String, Date>> LOG_SIMPLIFIER
            = new ActionSimplifier<>(3L, TimeUnit.SECONDS,
                    (Channel key, Pair<String, Date> older, Pair<String, Date> newer) -> {
                        // older must be a stop and newer a start. A stop stamped 10:00:00 and a start at
                        // 10:03:00 (180000 ms apart) drop both entries; a start at 10:06:00 keeps
                        // both.
                        return "video.stoprecorded".equals(older.first()) && "video.startrecorded".equals(newer.first())
                        && Math.abs(older.second().getTime() - newer.second().getTime()) < TimeUnit.MINUTES.toMillis(5L)
                        ? ActionSimplifier.ComparationResult.KEEP_NONE
                        : ActionSimplifier.ComparationResult.KEEP_BOTH;
                    });

    /**
     * There is one per built component. The running flag makes the first data packet after
     * creation or after a stop produce a single start entry.
     */
    private class Logger extends VideoStreamAdapter {

        private boolean running;
        private Date ts;

        @Override
        public void dataReceived(ByteBuffer bb, String mimeType, Date timestamp) {
            // Remembers the packet timestamp, so a stop entry carries the time of the last data
            // seen rather than the time of the stop.
            ts = timestamp;
            if (!running) {
                running = true;
                log("video.startrecorded");
            }
        }

        @Override
        public void streamStop() {
            running = false;
            log("video.stoprecorded");
        }

        @Override
        public void streamRestart() {
        }

        private void log(String m) {
            final Date t = this.ts;
            final Channel c = storageChannel.getChannel();
            // Until some data has arrived there is no timestamp, so nothing is written; a stop
            // with no preceding data is not logged.
            if (t != null) {
                // Keyed by channel, so entries of the same channel are compared with each other.
                // The simplifier receives the runnable that writes the entry, using the timestamp
                // text as detail.
                LOG_SIMPLIFIER.execute(c, Pair.of(m, t), () -> {
                    ActivityLoggers.getDefaultGuiLogger().logActivity(m, c, t.toString(), t);
                });
            }
        }

    }

    private final StorageChannel storageChannel;
    private final Lookup lookup;

    private JComponent component;

    public StorageViewProvider(StorageChannel storageChannel) {
        this.storageChannel = storageChannel;
        this.lookup = Lookups.fixed(storageChannel);
    }

    @Override
    public JComponent getComponent() {
        // Built once per provider, and later calls return the same component. The Logger is
        // attached to the live stream only on this first call.
        if (this.component == null) {
            final VideoComponent comp = new VideoComponent();
            final VideoStream liveStream = storageChannel.getLiveVideoStream();
            liveStream.addVideoStreamListener(new Logger());
            comp.setVideoStreamProvider(liveStream, storageChannel);
            this.component = comp;
            comp.addPropertyChangeListener("ancestor", (ev) -> {
                // A non-null ancestor means the component joined a hierarchy, and null means it
                // left one, so the map holds only components currently in place.
                if (ev.getNewValue() != null) {
                    CHANNEL_VCS.put(storageChannel.getChannel(), comp);
                } else {
                    CHANNEL_VCS.remove(storageChannel.getChannel(), comp);
                }
            });
        }
        return this.component;
    }

    @Override
    public String getOverlayText() {
        final Channel c = storageChannel.getChannel();
        final Device d = c.getParent();
        final StringBuilder sb = new StringBuilder("[REC] ");
        // For example, a channel "Ch2" on a device "NVR" that is not a camera gives "[REC] Ch2
        // NVR", while a camera "Gate" gives "[REC] Gate".
        if (!d.isCamera()) {
            sb.append(c.getName()).append(' ');
        }
        sb.append(d.getName());
        return sb.toString();
    }

    @Override
    public Color getBorderColor() {
        return Color.YELLOW;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final StorageViewProvider other = (StorageViewProvider) o;
        // Only the channel is compared, so two providers built from different StorageChannel
        // objects of the same channel are equal.
        if (!Objects.equals(this.storageChannel.getChannel(), other.storageChannel.getChannel())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses the same field as equals; for a null channel this gives 61 * 7 + 0 = 427.
        hash = 61 * hash + Objects.hashCode(this.storageChannel.getChannel());
        return hash;
    }

}
