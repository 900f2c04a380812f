package com.telralix.iq.artifactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.artifactory.repo.Repositories;
import org.artifactory.repo.RepositoryConfiguration;

/**
 * An Artifactory repository that the firewall knows: its key, package type and mode.
 */
public abstract class AbstractRepository {

    /**
     * Artifactory package types whose IQ Server format has another name.
     */
    private static final Map<String, String> IQ_FORMATS = new HashMap<>();

    static {
        IQ_FORMATS.put("gradle", "maven");
        IQ_FORMATS.put("ivy", "maven");
        IQ_FORMATS.put("sbt", "maven");
        IQ_FORMATS.put("gems", "rubygems");
        IQ_FORMATS.put("go", "golang");
        IQ_FORMATS.put("bower", "npm");
    }

    private final String key;

    private final String packageType;

    private final FirewallProperties.MODE mode;

    protected AbstractRepository(final String key, final String packageType, final FirewallProperties.MODE mode) {
        this.key = key;
        this.packageType = packageType;
        this.mode = mode;
    }

    public String getKey() {
        return key;
    }

    public String getPackageType() {
        return packageType;
    }

    public FirewallProperties.MODE getMode() {
        return mode;
    }

    /**
     * The IQ Server format of an Artifactory package type, such as maven for gradle.
     */
    public static String translateToIqFormat(final String packageType) {
        String type = packageType.toLowerCase(Locale.ROOT);
        return IQ_FORMATS.getOrDefault(type, type);
    }

    /**
     * The repository with that key if Artifactory has it with the given type ("local" or
     * "remote") and firewall.properties gives it a mode; null otherwise.
     */
    static AbstractRepository find(final Repositories repositories, final FirewallProperties firewallProperties,
                                   final String key, final String type)
    {
        RepositoryConfiguration configuration = repositories.getRepositoryConfiguration(key);
        FirewallProperties.MODE mode = firewallProperties.getRepositoryMode(key);
        if (configuration == null || !type.equals(configuration.getType()) || mode == null) {
            return null;
        }
        return new AbstractRepository(key, configuration.getPackageType(), mode) { };
    }
}
