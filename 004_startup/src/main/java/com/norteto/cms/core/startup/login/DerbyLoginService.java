/*
 * Checks credentials through a DerbyIJ built from an external-libraries directory and a user-data
 * directory, and logs both failed logins and whether the ACL database module is initialized; the
 * provider calls isAclModuleLoaded before it relies on login.
 */
package com.norteto.cms.core.startup.login;

import com.norteto.cms.core.startup.derby.DerbyIJ;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class DerbyLoginService implements LoginService {
    private static final Logger log = Logger.getLogger( DerbyLoginService.class.getName() );
    private final DerbyIJ derby;

    public DerbyLoginService(File extLibs, File userData) {
        derby = new DerbyIJ(extLibs, userData);
    }

    public boolean isAclModuleLoaded() throws IOException {
        boolean loaded = derby.isAclModuleLoaded();
        // Either an empty string or "not yet " is spliced in, so the message reads "initialized"
        // or "not yet initialized".
        log.info( String.format( "Db module com-norteto-acl %sinitialized", (loaded ? "" : "not yet ") ) );
        return loaded;
    }

    @Override
    public boolean login( String username, String password ) throws IOException {
        boolean loggedIn = derby.login( username, password );

        if (!loggedIn) {
            log.info( "Can't login: wrong username or password" );
        }

        return loggedIn;
    }
}
