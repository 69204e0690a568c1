package com.norteto.cms.core.startup.login;

import java.io.IOException;

/**
 * Manages CMS users authentication.
 */
public interface LoginService {
    /**
     * Checks username and password.
     * @param username username
     * @param password password
     * @return true if such username and password exist
     * @throws IOException if any error occurs.
     */
    boolean login( String username, String password ) throws IOException;
}
