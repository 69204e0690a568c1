package com.norteto.cms.device;

import java.io.IOException;

/**
 * Drives a device's GPIO outputs; an output is addressed by number, counted through
 * getNumberOfOutputs.
 */
public interface GpioController {
    
    /**
     * Returns the number of GPIO outputs available on this device.
     */
    public int getNumberOfOutputs();

    /**
     * Returns the name of a GPIO output available on this device.
     */
    public String getOutputName(int output);
    
    /**
     * Opens a GPIO output.
     * 
     * @param output the output number
     */
    public void open(int output) throws IOException;

}
