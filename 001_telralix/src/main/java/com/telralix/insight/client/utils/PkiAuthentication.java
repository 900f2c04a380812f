package com.telralix.insight.client.utils;

import java.security.KeyStore;

/**
 * Client certificate authentication: the key store with the client key and the key's password.
 */
public class PkiAuthentication {

    private final KeyStore keyStore;

    private final char[] keyPassword;

    public PkiAuthentication(final KeyStore keyStore, final char[] keyPassword) {
        this.keyStore = keyStore;
        this.keyPassword = keyPassword;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getKeyPassword() {
        return keyPassword;
    }
}
