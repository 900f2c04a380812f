package com.telralix.nexus.api.common;

/**
 * User name and password for a server or a proxy.
 */
public class Authentication {

    private final String username;

    private final String password;

    public Authentication(final String username, final String password) {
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
