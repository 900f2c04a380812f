package com.telralix.insight.brain.client;

/**
 * IQ Server's version is below the one a client needs.
 */
public class UnsupportedServerVersionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedServerVersionException(final String serverVersion, final String requiredVersion) {
        super("IQ Server version " + serverVersion + " is not supported, version " + requiredVersion
            + " or newer is required.");
    }
}
