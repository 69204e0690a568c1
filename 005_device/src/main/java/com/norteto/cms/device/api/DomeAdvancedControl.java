/*
 * Forwards preset, pattern and tour commands to a provider. It remembers the last number used and
 * whether a pattern or tour was started, so the stop methods can pass that same number back.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.DomeAdvancedControlProvider;

public class DomeAdvancedControl {

    private final DomeAdvancedControlProvider impl;
    /**
     * Starts at 1 and is updated by preset, startPattern and startTour, while stopPattern and
     * stopTour reuse it.
     */
    private int num;
    private Status status;

    public DomeAdvancedControl(DomeAdvancedControlProvider impl) {
        this.impl = impl;
        num = 1;
        status = Status.IDLE;
    }

    public int getNum() {
        return num;
    }

    public void home() {
        // Sends preset 34 directly and leaves num unchanged.
        impl.goToPreset(34);
    }

    public void preset(int num) {
        this.num = num;
        impl.goToPreset(num);
    }

    public void startPattern(int num) {
        this.num = num;
        status = Status.PATTERN;
        impl.startPattern(num);
    }

    public void stopPattern() {
        status = Status.IDLE;
        impl.stopPattern(num);
    }

    public void startTour(int num) {
        this.num = num;
        status = Status.TOUR;
        impl.startTour(num);
    }

    public void stopTour() {
        status = Status.IDLE;
        impl.stopTour(num);
    }

    public boolean isRunningPattern() {
        return Status.PATTERN.equals(status);
    }

    public boolean isRunningTour() {
        return Status.TOUR.equals(status);
    }

    private enum Status {
        IDLE, PATTERN, TOUR
    }

}
