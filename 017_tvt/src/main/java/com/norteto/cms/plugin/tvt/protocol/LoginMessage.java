package com.norteto.cms.plugin.tvt.protocol;

/**
 * Credentials written once the head block arrives; LoginEncoder or NewLoginEncoder encodes them.
 */
public class LoginMessage {

    private final String username;
    private final String password;

    public LoginMessage(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
