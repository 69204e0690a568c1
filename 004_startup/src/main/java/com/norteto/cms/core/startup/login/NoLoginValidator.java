/*
 * Skips authentication: canStartApp always returns true, so startup proceeds.
 */
package com.norteto.cms.core.startup.login;

public final class NoLoginValidator implements LoginValidator {
    @Override
    public boolean canStartApp() {
        return true;
    }
}
