/*
 * Extends dome control with numbered presets, plus starting and stopping patterns and tours.
 */
package com.norteto.cms.device.spi;

public interface DomeAdvancedControlProvider extends DomeControlProvider {
    void goToPreset(int preset);
    void startPattern(int pattern);
    void stopPattern(int pattern);
    void startTour(int tour);
    void stopTour(int tour);
}
