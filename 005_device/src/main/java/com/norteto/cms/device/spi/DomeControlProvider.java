/*
 * Declares dome motion: move in a direction, zoom, iris and focus by a sign, each at a speed, and
 * stop.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.DomeControl;

public interface DomeControlProvider {
    void stop();
    void move(DomeControl.Direction direction, double speed);
    void zoom(DomeControl.Sign sign, double speed);
    void iris(DomeControl.Sign sign, double speed);
    void focus(DomeControl.Sign sign, double speed);
}
