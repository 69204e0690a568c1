/*
 * Tests the multistorage UI on devices made by Devices.newDevice: a backup download from a
 * HikvisionDevice with playback video only, and two TimeLinePanel checks using the "timelinetest"
 * type. TimelinePlugin serves that type with two channels, fixed one-hour recordings today and a
 * playback control whose calls do nothing. OneChannelWorld gives the UI a node tree holding only
 * the channel in its static field, which each timeline test sets before building a panel. The
 * panel tests read pixels and dispatch mouse events on its child components directly.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.recorder.BackupRecorder;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.spi.PlaybackVideoCookie;
import com.norteto.cms.device.spi.TimelineCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.device.util.ModelNodeProvider;
import com.norteto.stubs.hikvision.HikvisionDevice;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.junit.Test;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.*;

public class RecordingsTest {

    /** Download of a range from the stand-in recorder, which has playback video only. */
    @Test
    public void downloadWritesTheRangeOverPlayback() throws Exception {
        HikvisionDevice standIn = new HikvisionDevice(0, 0, "admin", "12345", 2, 0, 0, true, 0, 0);
        Map<String, String> settings = new HashMap<>();
        settings.put("type", "hikvision");
        settings.put("address", "127.0.0.1");
        settings.put("webport", String.valueOf(standIn.getWebPort()));
        settings.put("username", "admin");
        settings.put("password", "12345");
        Device device = Devices.newDevice(settings, null);
        try {
            assertEquals(Device.Status.SUCCESS, device.connect());
            assertTrue(device.hasBackupVideo());
            // Truncating to the hour and going back 50 minutes puts the range in the past, e.g. at
            // 10:20 it starts at 09:10.
            LocalDateTime at = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusMinutes(50);
            Date from = Date.from(at.atZone(ZoneId.systemDefault()).toInstant());
            File dir = Files.createTempDirectory("backup").toFile();
            float[] progress = {0};
            // Backs up channel index 1 over a 3000 ms range into a fresh temporary directory.
            BackupRecorder recorder = new BackupRecorder(device.getChannels().get(1), dir, from, new Date(from.getTime() + 3000));
            // Keeps the highest progress ever reported, which must pass 0.5.
            recorder.setListener(p -> progress[0] = Math.max(progress[0], p));
            recorder.doBackup();
            File[] files = dir.listFiles();
            // The range must land in exactly one .h264 file larger than 1000 bytes.
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().endsWith(".h264") && files[0].length() > 1000);
            assertTrue("progress " + progress[0], progress[0] > 0.5f);
        } finally {
            device.disconnect();
            standIn.close();
        }
    }

    /** With channel 1 hidden, the only row shows channel 2's recording, also after a date update. */
    @Test
    public void timelineRowKeepsItsChannelWhenOneIsHidden() throws Exception {
        Device device = Devices.newDevice(Collections.singletonMap("type", "timelinetest"), null);
        // Index 1 is the channel recorded 13:00-14:00, so it is the one shown.
        OneChannelWorld.shown = device.getChannels().get(1);
        Date day = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        TimeLinePanel panel = new TimeLinePanel();
        panel.buildTimeline(new DeviceStorage(device, day));
        // The check repeats after a date update, so the row must still draw the shown channel
        // then.
        panel.updateDateTimeline(day);

        // The panel's third child holds the rows; with one channel shown its first row is the only
        // one.
        JComponent row = (JComponent) ((Container) panel.getComponent(2)).getComponent(0);
        // 960 px for 24 hours gives 40 px per hour: x 540 is 13:30 and x 60 is 01:30.
        row.setSize(960, 15);
        BufferedImage img = new BufferedImage(960, 15, BufferedImage.TYPE_INT_RGB);
        row.paint(img.getGraphics());
        assertEquals("13:30 recorded", Color.RED.getRGB(), img.getRGB(540, 2));
        assertNotEquals("01:30 not recorded", Color.RED.getRGB(), img.getRGB(60, 2));
    }

    /** Timelines of two devices: a double click at mid-width jumps its own device to noon, not the other. */
    @Test
    public void doubleClickJumpsTheTimelinesOwnDevice() throws Exception {
        Device first = Devices.newDevice(Collections.singletonMap("type", "timelinetest"), null);
        Device second = Devices.newDevice(Collections.singletonMap("type", "timelinetest"), null);
        // Index 0 is the channel recorded 01:00-02:00.
        OneChannelWorld.shown = first.getChannels().get(0);
        Date day = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        TimeLinePanel panel = new TimeLinePanel();
        panel.buildTimeline(new DeviceStorage(first, day));
        // A second panel for the other device, whose play date is kept to prove the click leaves
        // it alone.
        new TimeLinePanel().buildTimeline(new DeviceStorage(second, day));
        Date secondAt = second.getPlaybackControl().getPlayDate();

        JComponent cursor = (JComponent) panel.getComponent(2);
        cursor.setSize(960, 15);
        // A click count of 2 at x 480 of 960 is half the day, so the first device should jump to
        // noon, 12 x 3,600,000 ms after midnight.
        cursor.dispatchEvent(new MouseEvent(cursor, MouseEvent.MOUSE_CLICKED, 0, 0, 480, 5, 2, false));
        Date noon = new Date(day.getTime() + 12 * 3600_000L);
        // Polls up to 5 s since the jump may be applied after dispatch returns.
        for (int i = 0; i < 50 && !noon.equals(first.getPlaybackControl().getPlayDate()); i++) {
            Thread.sleep(100);
        }
        assertEquals(noon, first.getPlaybackControl().getPlayDate());
        assertEquals(secondAt, second.getPlaybackControl().getPlayDate());
    }

    /** Channel 1 recorded 01:00-02:00 today, channel 2 13:00-14:00. */
    public static final class TimelinePlugin implements DevicePlugin {

        @Override
        public String getInternalName() {
            return "timelinetest";
        }

        @Override
        public String getLocalizedName() {
            return "Timeline test";
        }

        @Override
        public DeviceProvider newDevice(Map<String, String> settings) {
            return new DeviceProvider() {
                @Override
                public void initialize(DeviceCallback callback) {
                    // Both devices of this type have two channels.
                    callback.changeChannelsSize(2);
                    // playback with a control that does nothing: the timeline's cursor needs one
                    callback.addContent(new PlaybackVideoCookie() {
                        @Override
                        public VideoStreamProvider getVideoStreamProvider(int videoChannel) {
                            return null;
                        }

                        @Override
                        public PlaybackControlProvider getPlaybackControlProvider() {
                            return new PlaybackControlProvider() {
                                public void initialize(PlaybackControlProvider.PlaybackControlCallback c) {}
                                public void play(double speed) {}
                                public void pause() {}
                                public void jump(Date date) {}
                                public double[] getSpeeds() { return new double[]{1}; }
                            };
                        }
                    });
                    // The timeline ignores the asked range and keys channels from 0.
                    callback.addContent((TimelineCookie) () -> (from, to) -> {
                        Map<Integer, List<StorageInterval>> m = new HashMap<>();
                        m.put(0, Collections.singletonList(hours(1, 2)));
                        m.put(1, Collections.singletonList(hours(13, 14)));
                        return m;
                    });
                }

                @Override
                public Map<String, String> getSettings() {
                    return settings;
                }

                @Override
                public String getDefaultName() {
                    return "Timeline test";
                }

                @Override
                public Device.Status connect(boolean collectDetails) {
                    return Device.Status.SUCCESS;
                }

                @Override
                public void disconnect() {
                }
            };
        }

        private static StorageInterval hours(int fromHour, int toHour) {
            // Hours are added to today's local midnight and converted with the system zone.
            LocalDateTime d = LocalDate.now().atStartOfDay();
            return StorageInterval.dates(Date.from(d.plusHours(fromHour).atZone(ZoneId.systemDefault()).toInstant()),
                    Date.from(d.plusHours(toHour).atZone(ZoneId.systemDefault()).toInstant()));
        }
    }

    /** The UI world shows only one channel of a device, as when the user may not see the other. */
    public static final class OneChannelWorld implements ModelNodeProvider {

        /**
         * Static and shared by the tests; each sets it before building a panel.
         */
        static Channel shown;

        @Override
        public Node getNode(ChangeEventSource model, boolean writable) {
            Children.Array children = new Children.Array();
            // One leaf whose lookup holds only the shown channel.
            children.add(new Node[]{new AbstractNode(Children.LEAF, Lookups.singleton(shown))});
            return new AbstractNode(children);
        }
    }
}
