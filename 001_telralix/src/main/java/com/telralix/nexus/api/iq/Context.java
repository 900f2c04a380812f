package com.telralix.nexus.api.iq;

/**
 * Indicates the context in which client is running
 */
public enum Context {
    /**
     * <p>
     * Indicates client running in continuous integration environment. Client results have no impact on build result.
     * </p>
     *
     * <p>
     * CI is the default context.
     * </p>
     */
    CI,

    /**
     * Indicates client running in user's development environment. Client results affect build result.
     */
    CLI,
}
