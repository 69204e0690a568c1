/*
 * Adds named actions: a string map of actions, and a call that runs one by name.
 */
package com.norteto.cms.device.spi;

import java.util.Map;

public interface DomeControlProvider2 extends DomeControlProvider {
    Map<String,String> actions();
    void action(String actionName);
}
