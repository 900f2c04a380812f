/*
 * Holds a user name and password, set one by one, and returns them as HttpClient credentials.
 */
package com.telralix.insight.client.utils;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * User name and password, sent as HTTP basic authentication.
 */
public class SimpleAuthentication implements Authentication {

    private String username;

    private String password;

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Built anew on each call, so later setter calls take effect.
     */
    @Override
    public Credentials getCredentials() {
        return new UsernamePasswordCredentials(username, password);
    }
}
