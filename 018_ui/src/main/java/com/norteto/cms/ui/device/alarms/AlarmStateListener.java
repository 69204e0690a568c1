/*
 * Receives the alarm on/off state that AlarmStateHelper posts on the Swing thread.
 */
package com.norteto.cms.ui.device.alarms;

public interface
    AlarmStateListener
{

    void        setAlarmState(boolean state);

}
