/*
 * Looks up Artifactory remote repositories that also have a firewall mode.
 */
package com.telralix.iq.artifactory;

import org.artifactory.repo.Repositories;

/**
 * The remote (proxy) repositories of Artifactory that the firewall protects.
 */
public class FirewallRepositories {

    private final Repositories repositories;

    private final FirewallProperties firewallProperties;

    public FirewallRepositories(final Repositories repositories, final FirewallProperties firewallProperties) {
        this.repositories = repositories;
        this.firewallProperties = firewallProperties;
    }

    /**
     * Returns null when the key is unknown, names a repository that is not remote, or has no mode
     * in firewall.properties, which is read anew on each call.
     */
    public AbstractRepository getRepository(final String key) {
        return AbstractRepository.find(repositories, firewallProperties, key, "remote");
    }
}
