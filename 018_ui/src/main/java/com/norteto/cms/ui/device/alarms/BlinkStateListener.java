/*
 * Event listener that receives each new blink on/off state from BlinkStateScheduler.
 */
package com.norteto.cms.ui.device.alarms;

import java.util.EventListener;

public interface
    BlinkStateListener
    extends EventListener
{
    
    void    setBlinkState(boolean state);
    
}
