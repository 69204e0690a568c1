package com.norteto.cms.core.startup.login;

/**
 * Decides whether startup may proceed. Implementations differ in how credentials are checked.
 */
public interface LoginValidator {
    /**
     * @return true if the application could be started.
     */
    boolean canStartApp();
}
