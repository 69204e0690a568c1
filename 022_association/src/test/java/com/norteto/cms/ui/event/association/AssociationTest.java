/*
 * Exercises the association table end to end. A device of the test type declared below is
 * connected, put into a world handed to WorldUtils, and the table model then links the device's
 * only sensor to its second channel. The test checks that the sensor holds the link, that it fired
 * a change, and that the world's XML records it. AssocTestPlugin's connect supplies the two
 * channels and the sensor.
 */
package com.norteto.cms.ui.event.association;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norteto.acl.api.User;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.Sensor;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.WorldUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.openide.filesystems.FileUtil;

public class AssociationTest {

    @Test
    public void linkingAnInputToACameraChangesTheModelAndIsWrittenWithTheWorld() throws Exception {
        // the activity log's database goes under the user dir
        System.setProperty("netbeans.user", Files.createTempDirectory("ud").toString());
        // Removes the logged-in user entry; the next line then registers, through the
        // instanceCreate attribute, a user whose hasPrivilege grants every privilege.
        FileUtil.getConfigFile("com-norteto-acl/com-norteto-acl-impl-LoggedInUser.instance").delete();
        FileUtil.getConfigFile("com-norteto-acl").createData("all.instance").setAttribute("instanceCreate", new User("a", "a") {
            @Override
            public boolean hasPrivilege(String privilege) {
                return true;
            }
        });
        // The type "assoctest" matches AssocTestPlugin's internal name, and "d1" becomes the
        // device name that prefixes the reference checked at the end.
        Device device = Devices.newDevice(Collections.singletonMap("type", "assoctest"), "d1");
        // Connecting runs the plugin's connect, which creates the channels and the sensor read
        // below.
        device.connect();
        WorldFolder world = new WorldFolder();
        world.setRootZone(Zone.newRootZone());
        world.add(device);
        WorldUtils.setWorldFromOutside(world);
        Sensor input = device.getSensors().get(0);
        Channel camera2 = device.getChannels().get(1);
        AtomicBoolean changed = new AtomicBoolean();
        // the persistence saves the world on a model change
        input.addChangeListener(e -> changed.set(true));

        AssociationTableModel model = new AssociationTableModel();
        int row = 0;
        // Scans rows until column 1 holds this sensor, so the test does not depend on which row
        // the model puts it in.
        while (model.getValueAt(row, 1) != input) {
            row++;
        }
        // Setting column 3 to a channel is the change under test.
        model.setValueAt(camera2, row, 3);

        assertSame(camera2, input.getRelatedChannel());
        assertTrue(changed.get());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        Devices.toXml(world, xml);
        // The reference is the device name d1, a '#', then the channel's id; the whole XML is the
        // failure message.
        assertTrue(xml.toString("UTF-8"), xml.toString("UTF-8").contains("related=\"d1#" + camera2.getId() + "\""));
    }

    public static final class AssocTestPlugin implements DevicePlugin {

        @Override
        public String getInternalName() {
            return "assoctest";
        }

        @Override
        public String getLocalizedName() {
            return "Association test";
        }

        @Override
        public DeviceProvider newDevice(Map<String, String> settings) {
            return new DeviceProvider() {
                // Set by initialize, which has to run before connect uses it.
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
                    return "recorder";
                }

                @Override
                public Device.Status connect(boolean collectDetails) {
                    dc.changeChannelsSize(2);
                    dc.changeSensorsSize(1);
                    return Device.Status.SUCCESS;
                }

                @Override
                public void disconnect() {
                }
            };
        }
    }
}
