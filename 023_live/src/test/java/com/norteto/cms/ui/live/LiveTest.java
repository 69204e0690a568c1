/*
 * Checks two live-view paths against the "ptztest" device of PtzTestPlugin: ViewAction putting a
 * channel into the multipanel's selection, and presses on DomePanel's pad reaching the dome
 * control as queued command strings.
 */
package com.norteto.cms.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Devices;
import com.norteto.ui.multipanel.MultipanelTopComponent;
import com.norteto.util.swing.imagemap.ImageMapComponent;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.util.lookup.Lookups;

public class LiveTest {

    private static Channel ptzChannel() {
        // A null name is passed; connect creates the single PTZ channel that is returned.
        Device device = Devices.newDevice(Collections.singletonMap("type", "ptztest"), null);
        device.connect();
        return device.getChannels().get(0);
    }

    @Test
    public void viewActionShowsTheChannelInTheMultipanelThroughTheRegisteredConverter() throws Exception {
        Channel channel = ptzChannel();
        // Runs the action on the event thread and waits, so the selection is set before the
        // assertion reads it.
        SwingUtilities.invokeAndWait(() -> new ViewAction()
                .createContextAwareInstance(Lookups.singleton(channel)).actionPerformed(null));
        assertSame(channel, MultipanelTopComponent.getSelectionLookup().lookup(Channel.class));
    }

    @Test
    public void pressAndReleaseOnTheDomePadMoveAndStopTheDome() throws Exception {
        DomePanel panel = new DomePanel();
        panel.channelChanged(ptzChannel());
        ImageMapComponent pad = (ImageMapComponent) panel.getComponent(0);
        // (75,25) lies in the "su" shape of domepanelShapes.xml
        pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED, 0, 0, 75, 25, 1, false, MouseEvent.BUTTON1));
        // Waits up to 5 s for the command; a timeout gives null, which fails the comparison.
        assertEquals("move UP", PtzTestPlugin.COMMANDS.poll(5, TimeUnit.SECONDS));
        pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_RELEASED, 0, 0, 75, 25, 1, false, MouseEvent.BUTTON1));
        assertEquals("stop", PtzTestPlugin.COMMANDS.poll(5, TimeUnit.SECONDS));
    }
}
