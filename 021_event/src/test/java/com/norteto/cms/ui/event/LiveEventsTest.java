/*
 * Checks that events fired through a device notifier reach the CSV event log with their look.
 * EventTestPlugin supplies a device of type "eventtest" whose connect adds a LiveEventsCookie.
 * Initializing that cookie's NotifierProvider hands its callback to a static field, which the test
 * then uses to fire an event. The notifier listener writes each event as an EventTableEntry
 * through LiveEventsLogger, and the test polls the file for its first row.
 */
package com.norteto.cms.ui.event;

import static org.junit.Assert.assertTrue;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.ui.event.table.EventTableEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class LiveEventsTest {

    /**
     * Static so the anonymous provider in the plugin can pass the callback out to the test; it
     * stays null until the notifier is initialized.
     */
    private static NotifierProvider.NotifierCallback callback;

    /** The live table (EventTable drags) needs a display; the CSV log takes the same entries. */
    @Test
    public void notifierEventsAreLoggedToEventsCsvWithTheirLook() throws Exception {
        File userdir = Files.createTempDirectory("ud").toFile();
        new File(userdir, "var/log").mkdirs();
        // A fresh temporary user directory with var/log already created; the test then looks for
        // events.csv in it.
        System.setProperty("netbeans.user", userdir.getPath());
        Device device = Devices.newDevice(Collections.singletonMap("type", "eventtest"), null);
        device.connect();
        device.getNotifier().addNotifierListener(e -> LiveEventsLogger.getLogger().write(new EventTableEntry(e)));

        // The callback must already be set by this point, or this line throws
        // NullPointerException.
        callback.fire(new Date(), "ALARM_START", Collections.<String, String>emptyMap());

        File csv = new File(userdir, "var/log/events.csv");
        // Polls up to five seconds for a non-empty file, because the write may finish after fire
        // returns.
        for (int i = 0; i < 50 && !(csv.exists() && csv.length() > 0); i++) {
            Thread.sleep(100);
        }
        // device;source;type description from CommonEventLook
        String row = Files.readAllLines(csv.toPath()).get(0);
        // The row must hold "events" twice, followed by the type description "Alarm" for
        // ALARM_START.
        assertTrue(row, row.contains(";events;events;Alarm;"));
    }

    public static final class EventTestPlugin implements DevicePlugin {

        @Override
        public String getInternalName() {
            return "eventtest";
        }

        @Override
        public String getLocalizedName() {
            return "Event test";
        }

        @Override
        public DeviceProvider newDevice(Map<String, String> settings) {
            // Each call builds a new provider, which keeps the DeviceCallback passed to its own
            // initialize.
            return new DeviceProvider() {
                private DeviceCallback dc;

                @Override
                public void initialize(DeviceCallback dc) {
                    this.dc = dc;
                }

                @Override
                public Map<String, String> getSettings() {
                    return settings;
                }

                @Override
                public String getDefaultName() {
                    return "events";
                }

                @Override
                public Device.Status connect(boolean collectDetails) {
                    // The cookie is written as a lambda because LiveEventsCookie has one method
                    // returning the notifier provider.
                    dc.addContent((LiveEventsCookie) () -> new NotifierProvider() {
                        @Override
                        public void initialize(NotifierCallback c) {
                            callback = c;
                        }

                        @Override
                        public void start() {
                        }

                        @Override
                        public void stop() {
                        }
                    });
                    return Device.Status.SUCCESS;
                }

                @Override
                public void disconnect() {
                }
            };
        }
    }
}
