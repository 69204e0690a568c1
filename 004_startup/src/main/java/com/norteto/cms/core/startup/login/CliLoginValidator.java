/*
 * Checks credentials passed in at construction: it first publishes them as the com.norteto.acl.ui
 * system properties, then asks the provider's login service to verify them.
 */
package com.norteto.cms.core.startup.login;

import java.io.IOException;

import org.openide.util.Exceptions;

public class CliLoginValidator implements LoginValidator {
    private final String username;
    private final String password;

    public CliLoginValidator( String username, String password ) {
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean canStartApp() {
        // set system properties *first*
        System.setProperty( "com.norteto.acl.ui.user", username );
        System.setProperty( "com.norteto.acl.ui.password", password );
        boolean result = false;

        // An IOException from choosing the service or from the check is printed and leaves result
        // false.
        try {
            result = LoginServiceProvider.getLoginService().login( username, password );
        }
        catch( IOException ex ) {
            Exceptions.printStackTrace( ex );
        }

        return result;
    }
}
