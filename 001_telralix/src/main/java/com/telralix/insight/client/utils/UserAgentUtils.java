package com.telralix.insight.client.utils;

/**
 * The User-Agent that clients send when their caller sets none.
 */
public final class UserAgentUtils {

    private UserAgentUtils() {
    }

    public static String getDefaultUserAgent() {
        String version = UserAgentUtils.class.getPackage().getImplementationVersion();
        return "Telralix-IQ-Client/" + (version == null ? "dev" : version)
            + " (Java " + System.getProperty("java.version") + "; " + System.getProperty("os.name") + ")";
    }
}
