/*
 * Sends move, zoom, iris and focus commands to a provider, all using one shared speed. Extra named
 * actions are available only when the provider also implements DomeControlProvider2.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.DomeControlProvider;
import com.norteto.cms.device.spi.DomeControlProvider2;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public final class DomeControl {

    public enum Direction {UP, UP_RIGHT, RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT}
    public enum Sign {PLUS, MINUS}

    private final DomeControlProvider impl;
    private double speed;

    DomeControl(DomeControlProvider impl) {
        this.impl = Objects.requireNonNull(impl);
        // Speed starts in the middle of the allowed 0 to 1 range.
        speed = 0.5;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        // Both ends are inclusive, so 0 and 1 are accepted, while -0.1 or 1.5 throw.
        if (speed < 0 || speed > 1) throw new IllegalArgumentException("Speed out of range.");
        this.speed = speed;
    }

    public void stop() {
        impl.stop();
    }

    public void move(Direction d) {
        impl.move(d, speed);
    }

    public void zoom(Sign s) {
        impl.zoom(s, speed);
    }

    public void iris(Sign s) {
        impl.iris(s, speed);
    }

    public void focus(Sign s) {
        impl.focus(s, speed);
    }

    public Map<String, String> actions() {
        if (impl instanceof DomeControlProvider2)
            return ((DomeControlProvider2)impl).actions();
        // Providers without the extended interface report no actions, and action(key) below does
        // nothing for them.
        return Collections.<String,String>emptyMap();
    }

    public void action(String key) {
        if (impl instanceof DomeControlProvider2)
            ((DomeControlProvider2)impl).action(key);
    }

}
