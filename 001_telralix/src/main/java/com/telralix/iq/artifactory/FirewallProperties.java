package com.telralix.iq.artifactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The plug-in's settings file, firewall.properties: the IQ Server connection, the repository
 * manager id, the synchronization schedule and each repository's mode as
 * firewall.repo.&lt;name&gt;=&lt;mode&gt;. The file is read anew on every call, so changes written
 * by a synchronization are seen by the next one.
 */
public class FirewallProperties {

    /**
     * What the firewall does for a repository.
     */
    public enum MODE {
        disabled,
        quarantine,
        audit,
        policyCompliantComponentSelection,
        proprietary
    }

    public static final String IQ_URL = "firewall.iq.url";

    public static final String IQ_USERNAME = "firewall.iq.username";

    public static final String IQ_PASSWORD = "firewall.iq.password";

    public static final String REPOSITORY_MANAGER_ID = "firewall.repository.manager.id";

    public static final String SYNCHRONIZATION_CRON = "firewall.iq.repository.configuration.synchronization.cron";

    public static final String REPOSITORY_PREFIX = "firewall.repo.";

    private final File file;

    public FirewallProperties(final File file) {
        this.file = file;
    }

    private String get(final String key) {
        return copy().getProperty(key);
    }

    public String getIqUrl() {
        return get(IQ_URL);
    }

    public String getIqUsername() {
        return get(IQ_USERNAME);
    }

    public String getIqPassword() {
        return get(IQ_PASSWORD);
    }

    public String getRepositoryManagerId() {
        return get(REPOSITORY_MANAGER_ID);
    }

    public String getIqRepositoryConfigurationSynchronizationCronExpression() {
        return get(SYNCHRONIZATION_CRON);
    }

    /**
     * Every repository that has a mode, by name.
     */
    public Map<String, MODE> getRepositories() {
        Properties properties = copy();
        Map<String, MODE> repositories = new LinkedHashMap<>();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            if (key.startsWith(REPOSITORY_PREFIX)) {
                repositories.put(key.substring(REPOSITORY_PREFIX.length()),
                    MODE.valueOf(properties.getProperty(key).trim()));
            }
        }
        return repositories;
    }

    /**
     * The repository's mode, or null when it has none.
     */
    public MODE getRepositoryMode(final String repositoryName) {
        return getRepositories().get(repositoryName);
    }

    /**
     * The settings as they are in the file now, to change and write back.
     */
    public Properties copy() {
        Properties properties = new Properties(file);
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
            catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        return properties;
    }

    public static void write(final Properties properties) {
        try (OutputStream out = Files.newOutputStream(properties.getFile().toPath())) {
            properties.store(out, "Firewall settings");
        }
        catch (IOException e) {
            throw new UncheckedIOException("Could not write " + properties.getFile(), e);
        }
    }
}
