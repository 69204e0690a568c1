/*
 * Runs a named command with string arguments and returns string results. It also lists command
 * descriptions keyed by string.
 */
package com.norteto.cms.device.spi;

import java.util.Map;
import java.util.concurrent.TimeoutException;

public interface CustomCommandProvider {
    Map<String,String> doCommand(String command, Map<String,String> arguments) throws IllegalArgumentException, IllegalStateException, TimeoutException;
    Map<String,String> getCommandDescriptions();
}
