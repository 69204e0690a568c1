/*
 * Lets callers register and unregister Swing ChangeListeners on an object that reports property
 * changes.
 */
package com.norteto.cms.device.api;

import javax.swing.event.ChangeListener;

public interface ChangeEventSource {
    
    public void addChangeListener(ChangeListener listener);
    
    public void removeChangeListener(ChangeListener listener);
    
}
