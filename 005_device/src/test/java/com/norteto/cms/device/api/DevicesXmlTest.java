/*
 * Reads a version 1 world XML, writes it back and checks that the output says version 2, then
 * reads that output again and checks that the device, its settings, channels, channel relation and
 * output type, and the zone layout survived. The V1 map has no zone of its own; after the round
 * trip it must appear as a zone under the root zone, holding the locations of the device and its
 * channel. The nested TestPlugin handles the "test" settings type named in the XML; its provider
 * echoes settings and never connects.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.WorldUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import org.junit.Test;

/** World save and load through Devices.toXml/fromXml, starting from a version 1 file. */
public class DevicesXmlTest {

    /**
     * One map "Hall" with device d1: its first channel has no id and its second, "back", is
     * related to "d1#0", meaning d1's channel 0; the test expects the unnamed channel to be found
     * under id "0".
     */
    private static final String V1 = "<configuration version=\"1\"><world name=\"W\">"
            + "<map name=\"Hall\" id=\"m1\">"
            + "<device id=\"d1\" name=\"Cam\" evSet=\"true\" x=\"0.25\" y=\"0.5\">"
            + "<settings type=\"test\" address=\"127.0.0.1\"/>"
            + "<discovery remoteName=\"R\" modelName=\"M\"/>"
            + "<channel name=\"Door\" x=\"0.1\" y=\"0.2\"><discovery remoteName=\"c0\" ptz=\"true\"/></channel>"
            + "<channel id=\"back\" related=\"d1#0\"><discovery remoteName=\"c1\" ptz=\"false\"/></channel>"
            + "<output id=\"o1\"><discovery remoteName=\"Relay\" type=\"MONOSTABLE\"/></output>"
            + "</device></map></world></configuration>";

    @Test
    public void v1IsReadAndWrittenAsV2() throws Exception {
        WorldFolder w1 = Devices.fromXml(new ByteArrayInputStream(V1.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Devices.toXml(w1, os);
        String xml = os.toString("UTF-8");
        // The written XML is the assertion message, so a failure shows the whole document.
        assertTrue(xml, xml.contains("version=\"2\""));

        // Reading the written bytes rather than reusing w1 tests the V2 writer and reader
        // together.
        WorldFolder w2 = Devices.fromXml(new ByteArrayInputStream(os.toByteArray()));
        Device d = (Device) w2.getContent().get(0);
        assertEquals("d1", d.getId());
        assertEquals("Cam", d.getName());
        assertEquals("127.0.0.1", d.getSettings().get("address"));
        assertTrue(d.getEvAlSettings().isEventsSet());
        assertEquals("M", d.getModelName());
        assertEquals(2, d.getChannels().size());
        Channel door = d.getChannel("0");
        assertEquals("Door", door.getName());
        assertTrue(door.isPTZ());
        // assertSame: the "d1#0" relation must resolve to the very Channel object held by the
        // device.
        assertSame(door, d.getChannel("back").getRelatedChannel());
        assertEquals(Output.Type.MONOSTABLE, d.getOutput("o1").getType());

        // the V1 map became a zone under the root zone, with the locations of its content
        Zone root = w2.getRootZone();
        assertEquals(Zone.ROOT_ID, root.getId());
        Zone hall = (Zone) root.getContent().get(0);
        assertEquals("Hall", hall.getName());
        // 0.25 is the device x and 0.2 the Door channel y from V1; the zero delta demands exact
        // values.
        assertEquals(0.25, hall.getLocation(d).getX(), 0);
        assertEquals(0.2, hall.getLocation(door).getY(), 0);
        // each zone is listed once for the world's change listeners
        assertEquals(Arrays.asList(root, hall), WorldUtils.allZonesList(w2));
    }

    /**
     * Its internal name "test" matches the settings type in V1; getSettings returns a new HashMap
     * copy of the settings, and connect always reports UNREACHABLE, so no network is touched.
     */
    public static final class TestPlugin implements DevicePlugin {

        @Override
        public String getInternalName() {
            return "test";
        }

        @Override
        public String getLocalizedName() {
            return "Test";
        }

        @Override
        public DeviceProvider newDevice(Map<String, String> settings) {
            return new DeviceProvider() {
                @Override
                public void initialize(DeviceCallback callback) {
                }

                @Override
                public Map<String, String> getSettings() {
                    return new HashMap<>(settings);
                }

                @Override
                public String getDefaultName() {
                    return "Test device";
                }

                @Override
                public Device.Status connect(boolean collectDetails) {
                    return Device.Status.UNREACHABLE;
                }

                @Override
                public void disconnect() {
                }
            };
        }
    }
}
