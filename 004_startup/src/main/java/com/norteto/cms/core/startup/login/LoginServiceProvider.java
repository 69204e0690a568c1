/*
 * Chooses a login service on each call. If the db/data directory under the user directory and the
 * modules/ext directory of the cms-core cluster both exist, and the ACL module is loaded, Derby
 * checks logins. Otherwise the username and password stored in the Main bundle are checked.
 */
package com.norteto.cms.core.startup.login;

import com.norteto.cms.core.startup.Main;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Provides LoginService for other classes who need to know if username 
 * and password are correct.
 */
public final class LoginServiceProvider {
    private static final Logger log = Logger.getLogger( LoginServiceProvider.class.getName() );
    private static final ResourceBundle BUNDLE = NbBundle.getBundle( Main.class );
    private static final String USER_PROP = "startup.login.user";
    private static final String PW_PROP = "startup.login.password";
    private static final String USER_DIR = System.getProperty( "netbeans.user" );
    private static final String DB_SUBDIR = "/db/data";
    private static final String EXT_DIR = "/modules/ext";

    private LoginServiceProvider() {
    }

    /**
     * @return LoginService which can do username-password verification.
     * @throws IOException in case of any problems verifying password
     */
    public static LoginService getLoginService() throws IOException {
        File dataDir = new File( USER_DIR + DB_SUBDIR ).getCanonicalFile();
        // find throws IOException when no netbeans.dirs entry ends in cms-core, so the call fails
        // before the bundle fallback can be reached.
        String clusterDir = new ClassPathFinder().find();
        File extDir = new File( clusterDir + EXT_DIR ).getCanonicalFile();

        // If either directory is missing, or the ACL module is not yet initialized, control falls
        // through to the bundle service below.
        if( dataDir.exists() && extDir.exists() ) {
            log.info( "Loading DerbyLoginService" );
            DerbyLoginService service = new DerbyLoginService( extDir, dataDir );

            if( service.isAclModuleLoaded() ) {
                return service;
            }
            else {
                log.info( "Disposing DerbyLoginService" );
            }
        }

        log.info( "Loading BundleLoginService" );
        return new BundleLoginService( BUNDLE, USER_PROP, PW_PROP );
    }
}
