package com.telralix.insight.client.utils;

import org.apache.http.auth.Credentials;

/**
 * Credentials that an HTTP client configuration sends to a server or a proxy.
 */
public interface Authentication {

    Credentials getCredentials();
}
