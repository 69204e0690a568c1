package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.CustomCommandProvider;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

/**
 * Class to perform device-dependent operations not included among the standard
 * ones.
 * <p>
 * Commands are specific to a particular device implementation; they are
 * retrieved using {@link #getCommandDescriptions() } method and executed by
 * {@link #doCommand(java.lang.String, java.util.Map) } method.
 * Unknown commands are rejected with an {@code UnsupportedOperationException}.
 */
public class CustomCommander {

    private final CustomCommandProvider impl;

    CustomCommander(CustomCommandProvider impl) {
        // A null provider fails at construction rather than on first use.
        this.impl = Objects.requireNonNull(impl);
    }

    /**
     * Executes a command and returns the result.
     *
     * @param command command to be executed; it must be listed in
     * {@link #getCommandDescriptions()} result.
     * @param arguments parameters to execute the command; must not be
     * {@code null}.
     * @throws IllegalArgumentException if an argument required by the command
     * is missing or invalid.
     * @throws IllegalStateException if executing the command is not allowed in
     * the current device state
     * @throws UnsupportedOperationException with message, if the command is
     * not listed among the available commands or the custom command failed
     * @throws TimeoutException with message, if there is no response from the
     * device
     */
    public Map<String, String> doCommand(String command, Map<String, String> arguments)
            throws UnsupportedOperationException, IllegalArgumentException, IllegalStateException, TimeoutException {
        // Only listed names reach the provider; this check runs first, so an unknown command with
        // a null map gives UnsupportedOperationException.
        if (!impl.getCommandDescriptions().containsKey(command)) {
            throw new UnsupportedOperationException("command not found: " + command);
        }
        // A null map throws NullPointerException before the provider is called.
        return impl.doCommand(command, Objects.requireNonNull(arguments));
    }

    /**
     * Returns a list of available commands as an internal name to human
     * readable description map.
     *
     */
    public Map<String, String> getCommandDescriptions() {
        // The same map doCommand checks command names against.
        return impl.getCommandDescriptions();
    }

}
