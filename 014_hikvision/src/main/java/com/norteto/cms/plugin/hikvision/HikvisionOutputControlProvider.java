/*
 * Applies open and close actions to one output through its controller. When a poller exists, it
 * then asks the poller to poll immediately. A failing request is reported to the connection
 * listener if one was given.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.OutputControlProvider;
import com.norteto.cms.plugin.hikvision.api.HikvisionOutputController;
import com.norteto.cms.plugin.hikvision.api.HikvisionOutputPoller;

import java.io.IOException;

import javax.xml.transform.TransformerException;

public class HikvisionOutputControlProvider implements OutputControlProvider {

    private final HikvisionOutputController controller;
    private final ConnectionListener connectionListener;
    private final HikvisionOutputPoller outputPoller;

    public HikvisionOutputControlProvider(HikvisionOutputController controller,
                                          ConnectionListener connectionListener,
                                          HikvisionOutputPoller outputPoller) {
        this.controller = controller;
        this.connectionListener = connectionListener;
        this.outputPoller = outputPoller;
    }

    @Override
    public void doAction(Output.Action action) {
        try {
            // Any action other than DO_OPEN or DO_CLOSE sends no request but still triggers the
            // forced poll.
            switch (action) {
                case DO_OPEN:
                    controller.open();
                    break;
                case DO_CLOSE:
                    controller.close();
                    break;
            }
            // Reached only when the request succeeded. A thrown exception goes to the catch, and
            // no poll is forced.
            if (outputPoller != null) outputPoller.forcePoll();
        } catch (TransformerException | IOException e) {
            if (connectionListener != null) {
                connectionListener.connectionLost();
            }
        }
    }
}
