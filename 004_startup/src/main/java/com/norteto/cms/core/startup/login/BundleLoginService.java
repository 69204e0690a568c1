package com.norteto.cms.core.startup.login;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Checks username and password against properties of a resource bundle.
 * Used when the Derby login service is not available.
 */
public class BundleLoginService implements LoginService {
    private static final Logger log = Logger.getLogger( BundleLoginService.class.getName() );
    private final ResourceBundle bundle;
    private final String usernameProp;
    private final String passwordProp;

    /**
     * Constructs the login service.
     * @param bundle resource bundle which contains username and password properties
     * @param usernameProp username property key
     * @param passwordProp password property key
     */
    public BundleLoginService( ResourceBundle bundle, String usernameProp, String passwordProp ) {
        this.bundle = bundle;
        this.usernameProp = usernameProp;
        this.passwordProp = passwordProp;
    }

    @Override
    public boolean login( String username, String password ) throws IOException {
        // ResourceBundle.getString throws the unchecked MissingResourceException when a key is
        // absent, so a missing property propagates to the caller instead of returning false.
        String storedUsername = bundle.getString( usernameProp );
        String storedPassword = bundle.getString( passwordProp );
        // Both values must match exactly and case-sensitively. A null username or password never
        // matches, because equals(null) is false.
        boolean matches = storedUsername != null && storedUsername.equals( username )
                          && storedPassword != null && storedPassword.equals( password );

        if( !matches ) {
            log.info( "Can't login: wrong username or password" );
        }

        return matches;
    }
}
