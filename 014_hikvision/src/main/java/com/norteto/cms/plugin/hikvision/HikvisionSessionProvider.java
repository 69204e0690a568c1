/*
 * Immutable holder of one device's address, web port and login credentials. It is passed to the
 * HTTP connector each time a playback connection opens. Values are stored as given, without
 * checks.
 */
package com.norteto.cms.plugin.hikvision;

public final class HikvisionSessionProvider {

    private final String address;
    private final int webport;
    private final String username;
    private final String password;

    public HikvisionSessionProvider(String address, int webport, String username, String password) {
        this.address = address;
        this.webport = webport;
        this.username = username;
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public int getWebPort() {
        return webport;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
