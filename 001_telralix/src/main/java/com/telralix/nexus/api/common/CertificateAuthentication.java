package com.telralix.nexus.api.common;

import java.security.KeyStore;

/**
 * Client certificate (PKI) authentication: a key store holding the client key and its password.
 */
public class CertificateAuthentication {

    private final KeyStore keyStore;

    private final char[] keyPassword;

    public CertificateAuthentication(final KeyStore keyStore, final char[] keyPassword) {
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
