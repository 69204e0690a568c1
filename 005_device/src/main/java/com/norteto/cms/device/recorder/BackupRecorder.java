/*
 * doBackup picks a stream source, starts it and then waits on this object while the provider's
 * callback thread feeds data(), which writes to the file and reports progress. The two threads
 * share out, finished and lastData, and data, end and the final close all run under this object's
 * lock. The wait ends when finished is set or when no callback arrived for IDLE_MILLIS. finished
 * is set by a frame at or after the end date, by a write error or by end of stream. The finally
 * block then stops the provider and closes the file.
 */
package com.norteto.cms.device.recorder;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.impl.VideoStreamFactoryProvider;
import com.norteto.cms.device.spi.BackupVideoCookie;
import com.norteto.cms.device.spi.BackupVideoCookie2;
import com.norteto.cms.device.spi.VideoStreamProvider2;
import com.norteto.cms.device.spi.VideoStreamSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the recording of one channel between two dates into a file of the given directory,
 * named after device, channel and range, with the codec as extension. It uses the device's backup
 * video; a device without it is played back from the start date until a frame reaches the end.
 */
public class BackupRecorder {

    private static final Logger log = LoggerFactory.getLogger(BackupRecorder.class);
    /** The download ends when the stream stays silent this long. */
    private static final long IDLE_MILLIS = 30_000;

    public interface Listener {
        /** @param progress share of the range written, 0..1 */
        void progress(float progress);
    }

    private final Channel channel;
    private final File dir;
    private final Date from;
    private final Date to;
    private Listener listener;
    private FileOutputStream out;
    private boolean finished;
    private volatile long lastData;

    public BackupRecorder(Channel channel, File dir, Date from, Date to) {
        this.channel = channel;
        this.dir = dir;
        this.from = from;
        this.to = to;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Blocks until the range is written, the stream ends or stays silent, or the thread is interrupted. */
    public void doBackup() throws InterruptedException {
        Device device = channel.getParent();
        // A device whose lookup offers either backup cookie gets the ranged backup stream. Any
        // other device uses the playback stream, steered through its PlaybackControl.
        boolean backup = device.getLookup().lookup(BackupVideoCookie2.class) != null
                || device.getLookup().lookup(BackupVideoCookie.class) != null;
        VideoStreamProvider2 provider = backup
                ? VideoStreamFactoryProvider.getBackupFactory(channel, from, to).newVideoStreamProvider()
                : VideoStreamFactoryProvider.getPlaybackFactory(channel).newVideoStreamProvider();
        // control stays null on the backup path, and that null is what skips the jump and play
        // steps below.
        PlaybackControl control = backup ? null : device.getPlaybackControl();
        log.info("backup of {} from {} to {} over {}", channel, from, to, backup ? "backup video" : "playback");
        provider.initialize(new Callback());
        // Set before the stream starts so the idle limit counts from now. Left at 0, the loop
        // condition would be false at once and the backup would stop immediately.
        lastData = System.currentTimeMillis();
        if (control != null) {
            // The playback is positioned at the start date before the stream starts, and play is
            // sent only once the stream is running.
            control.jump(from);
        }
        provider.start(new VideoStreamSettings());
        if (control != null) {
            control.play();
        }
        try {
            synchronized (this) {
                // Waking every second lets the idle timeout be noticed even when no callback calls
                // notifyAll. For example, with the last data at t, the loop exits at the first
                // check after t + 30 000 ms.
                while (!finished && System.currentTimeMillis() - lastData < IDLE_MILLIS) {
                    wait(1000);
                }
            }
        } finally {
            // This runs on every exit, including interruption. finished is set before close, so a
            // callback arriving after this point returns early and never reopens the file.
            provider.stop();
            synchronized (this) {
                finished = true;
                close();
            }
        }
    }

    private void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                log.warn("closing backup file", ex);
            }
            out = null;
        }
    }

    private synchronized void data(ByteBuffer buffer, String codec, Date time) {
        // Every data callback counts as activity for the idle check, even one that arrives after
        // the end.
        lastData = System.currentTimeMillis();
        if (finished) {
            return;
        }
        // A null time skips both the end check and the progress update. A frame stamped exactly at
        // to already ends the download and is not written.
        if (time != null && !time.before(to)) {
            finished = true;
            notifyAll();
            return;
        }
        try {
            // The file is opened on the first frame, so a download that gets no data leaves no
            // file. The codec of that first frame fixes the extension.
            if (out == null) {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String name = channel.getParent().getName() + "_" + channel.getName() + "_"
                        + f.format(from) + "_" + f.format(to);
                // Anything other than letters, digits, underscore, dot and hyphen becomes an
                // underscore. For example, device "Cam 1" and channel "Door/A" give a name
                // starting Cam_1_Door_A_.
                out = new FileOutputStream(new File(dir, name.replaceAll("[^\\w.-]", "_") + "." + codec));
            }
            out.getChannel().write(buffer);
        } catch (IOException ex) {
            log.warn("writing backup file", ex);
            finished = true;
            notifyAll();
            return;
        }
        if (time != null && listener != null) {
            // p is the share of the range covered so far. For a 600 000 ms range and a frame 150
            // 000 ms after from, p = 0.25; frames outside the range are clamped to 0 or 1.
            float p = (float) (time.getTime() - from.getTime()) / (to.getTime() - from.getTime());
            listener.progress(Math.max(0, Math.min(1, p)));
        }
    }

    /**
     * Called on end of stream. It wakes the waiting doBackup so it stops the provider and closes
     * the file right away.
     */
    private synchronized void end() {
        finished = true;
        notifyAll();
    }

    /**
     * Only data and end of stream are handled. Video loss, encrypted frames and restarts are
     * ignored and do not refresh lastData.
     */
    private final class Callback implements VideoStreamProvider2.VideoStreamCallback2 {

        @Override
        public void dataReceived(ByteBuffer buffer, String codec, Date time) {
            data(buffer, codec, time);
        }

        @Override
        public void videolossReceived(Date time) {
        }

        @Override
        public void encryptedVideoReceived(ByteBuffer buffer, String codec, Date time) {
        }

        @Override
        public void endOfStream() {
            end();
        }

        @Override
        public void streamRestart() {
        }
    }
}
