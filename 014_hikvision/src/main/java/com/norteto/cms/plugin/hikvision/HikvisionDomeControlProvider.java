/*
 * Translates dome lens commands into controller requests. zoom, iris and focus each send a signed
 * speed and then, at once, a zero speed. A transport or XML transform failure is reported as a
 * lost connection to the optional listener.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.plugin.hikvision.api.HikvisionActionController;

import java.io.IOException;

import javax.xml.transform.TransformerException;

public class HikvisionDomeControlProvider implements DomeAdvancedControlProvider {

    private final HikvisionActionController controller;
    private final ConnectionListener connectionListener;

    public HikvisionDomeControlProvider(HikvisionActionController controller, ConnectionListener connectionListener) {
        this.controller = controller;
        this.connectionListener = connectionListener;
    }

    @Override
    public void goToPreset(int preset) {
    }

    @Override
    public void startPattern(int pattern) {
    }

    @Override
    public void startTour(int tour) {
    }

    @Override
    public void stopPattern(int pattern) {
    }

    @Override
    public void stopTour(int tour) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void move(DomeControl.Direction direction, double speed) {
    }

    @Override
    public void zoom(DomeControl.Sign sign, double speed) {
        try {
            controller.zoom(getIntSpeed(sign, speed));
            // The zero speed follows right away, so the nonzero speed is in force only between
            // these two requests.
            controller.zoom(0);
        } catch (TransformerException | IOException e) {
            // The listener may be null; in that case the failure is dropped without any report.
            if (connectionListener != null) {
                connectionListener.connectionLost();
            }
        }
    }

    @Override
    public void iris(DomeControl.Sign sign, double speed) {
        try {
            controller.iris(getIntSpeed(sign, speed));
            controller.iris(0);
        } catch (TransformerException | IOException e) {
            if (connectionListener != null) {
                connectionListener.connectionLost();
            }
        }
    }

    @Override
    public void focus(DomeControl.Sign sign, double speed) {
        try {
            controller.focus(getIntSpeed(sign, speed));
            controller.focus(0);
        } catch (TransformerException | IOException e) {
            if (connectionListener != null) {
                connectionListener.connectionLost();
            }
        }
    }

    /**
     * Scales speed by 100, gives it the sign, and truncates toward zero. PLUS with 0.5 gives 50.
     * MINUS with 0.257 gives -25, since (int) -25.7 is -25. Any other sign gives 0.
     */
    private int getIntSpeed(DomeControl.Sign sign, double speed) {
        switch (sign) {
            case PLUS:
                return(int)(speed * 100);
            case MINUS:
                return(int)(speed * -100);
            default:
                return 0;
        }
    }
}
