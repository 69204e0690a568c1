/*
 * Drives ArmActionPanel on a "standinpanel" panel. The action has to be enabled for the selected
 * panel, arm it globally with partition 2 set to away, and log a "Panel armed" activity. A panel
 * disconnect has to reach its partitions' change listeners.
 */
package com.norteto.cms.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.activitylogger.api.ActivityRetriever.Activity;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.util.lookup.Lookups;

public class ArmActionPanelTest {

    @Test
    public void armsTheSelectedPanelAndLogsIt() throws Exception {
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
        System.setProperty("com.norteto.acl.ui.user", "admin");
        Panel panel = Devices.newPanel(Map.of("type", "standinpanel", "pin", "1234"), "P");
        panel.connect();
        try {
            ArmActionPanel arm = new ArmActionPanel(Lookups.singleton(panel));
            // Waiting for an empty task on the event thread lets work already queued there run
            // before isEnabled is read.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(arm.isEnabled());

            arm.actionPerformed(null);

            assertEquals(Panel.Arming.GLOBALLY_ARMED, panel.getArming());
            assertEquals(Partition.Arming.AWAY, panel.getPartitions().get("2").getArming());
            List<Activity> log = ActivityLoggers.getDefaultRetriever().getActivities();
            // The newest activity is the last one in the list.
            assertEquals("Panel armed", log.get(log.size() - 1).getTypeName());
        } finally {
            // Disconnects even when an assertion fails.
            panel.disconnect();
        }
    }

    @Test
    public void partitionNodesHearThePanelDisconnect() {
        Panel panel = Devices.newPanel(Map.of("type", "standinpanel", "pin", "1234"), "Q");
        panel.connect();
        AtomicInteger changes = new AtomicInteger();
        // An AtomicInteger lets the lambda count; any change at all passes the test.
        panel.getPartitions().get("1").addChangeListener(e -> changes.incrementAndGet());

        panel.disconnect();

        assertTrue(changes.get() > 0);
    }
}
