/*
 * Holds the settings for reaching a server through an HTTP proxy: host, port, optional username
 * and password authentication, and an optional list of hosts that bypass the proxy. The shorter
 * constructors chain into the four-argument one, passing null for what they omit. The IQ client
 * builder copies each value into its HTTP client configuration and sets proxy credentials only
 * when authentication is non-null.
 */
package com.telralix.nexus.api.common;

import java.util.List;
import java.util.Objects;

/**
 * Configuration for accessing proxy servers.
 * Used with builders to construct appropriate client instances.
 */
public class ProxyConfig {
    private final String host;

    private final int port;

    private final Authentication authentication;

    private final List<String> noProxyHosts;

    public ProxyConfig(final String host, final int port) {
        this(host, port, null);
    }

    public ProxyConfig(final String host, final int port, final Authentication authentication) {
        this(host, port, authentication, null);
    }

    public ProxyConfig(final String host, final int port, final Authentication authentication,
                       final List<String> noProxyHosts)
    {
        // Only the host is checked. A null host throws NullPointerException with this message,
        // while authentication and the bypass list may stay null.
        this.host = Objects.requireNonNull(host, "Host must not be null");
        this.port = port;
        this.authentication = authentication;
        this.noProxyHosts = noProxyHosts;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public List<String> getNoProxyHosts() {
        return noProxyHosts;
    }
}
