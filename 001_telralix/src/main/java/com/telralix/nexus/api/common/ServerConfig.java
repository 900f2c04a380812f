/*
 * Holds a server address that must not be null and at most one authentication method, chosen by
 * which constructor is used.
 */
package com.telralix.nexus.api.common;

import java.net.URI;
import java.util.Objects;

/**
 * Address of a server and how to authenticate to it: with a user name and password, with a client
 * certificate, or not at all.
 */
public class ServerConfig {

    private final URI address;

    private final Authentication authentication;

    private final CertificateAuthentication certificateAuthentication;

    public ServerConfig(final URI address) {
        // The cast picks the user-name overload, since a bare null would match both two-argument
        // constructors.
        this(address, (Authentication) null);
    }

    public ServerConfig(final URI address, final Authentication authentication) {
        this.address = Objects.requireNonNull(address, "Address must not be null");
        // May be null, meaning no authentication.
        this.authentication = authentication;
        this.certificateAuthentication = null;
    }

    /**
     * Here the certificate authentication is required, so isCertificateAuthentication is true
     * exactly for configs built this way.
     */
    public ServerConfig(final URI address, final CertificateAuthentication certificateAuthentication) {
        this.address = Objects.requireNonNull(address, "Address must not be null");
        this.authentication = null;
        this.certificateAuthentication =
            Objects.requireNonNull(certificateAuthentication, "Certificate authentication must not be null");
    }

    public URI getAddress() {
        return address;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public boolean isCertificateAuthentication() {
        return certificateAuthentication != null;
    }

    public CertificateAuthentication getCertificateAuthentication() {
        return certificateAuthentication;
    }
}
