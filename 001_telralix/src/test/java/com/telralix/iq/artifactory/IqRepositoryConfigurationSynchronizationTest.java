/*
 * Exercises IqRepositoryConfigurationSynchronization against a local IqServer. Repositories live
 * in an in-memory map behind a Repositories view, and each test writes a firewall.properties file
 * that gives every repository a mode. The tests run synchronize, then read the server's state over
 * plain HTTP or the rewritten file. Order matters: synchronization() must run first, because it
 * starts the server and writes the file that the later helpers read.
 */
package com.telralix.iq.artifactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.clm.dto.model.repository.RepositoryType;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.SimpleAuthentication;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.artifactory.repo.Repositories;
import org.artifactory.repo.RepositoryConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import stub.iq.IqServer;

class IqRepositoryConfigurationSynchronizationTest {

    /**
     * JUnit gives each test a new directory, so every test writes its own properties file.
     */
    @TempDir
    Path dir;

    /**
     * Set by synchronization(); it stays null if a test fails before that, which is why stop()
     * checks it.
     */
    private IqServer server;

    /**
     * Insertion order keeps ofType's key lists repeatable, and tests change this map to add or
     * remove repositories between runs.
     */
    private final Map<String, RepositoryConfiguration> artifactory = new LinkedHashMap<>();

    /**
     * Every call reads the map at that moment, so a change made after setup shows up at the next
     * synchronize.
     */
    private final Repositories repositories = new Repositories() {
        public List<String> getLocalRepositories() {
            return ofType("local");
        }

        public List<String> getRemoteRepositories() {
            return ofType("remote");
        }

        public RepositoryConfiguration getRepositoryConfiguration(String repoKey) {
            return artifactory.get(repoKey);
        }
    };

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Type strings are "local" or "remote", as given to repository().
     */
    private List<String> ofType(String type) {
        List<String> keys = new ArrayList<>();
        artifactory.values().stream().filter(r -> r.getType().equals(type)).forEach(r -> keys.add(r.getKey()));
        return keys;
    }

    /**
     * Only key, type and package type are answered, because these are all the code under test is
     * given here.
     */
    private static RepositoryConfiguration repository(String key, String type, String packageType) {
        return new RepositoryConfiguration() {
            public String getKey() {
                return key;
            }

            public String getType() {
                return type;
            }

            public String getPackageType() {
                return packageType;
            }
        };
    }

    /** A synchronization wired as the plug-in's start wires it, against a stand-in of the given version. */
    private IqRepositoryConfigurationSynchronization synchronization(String version, String password) throws Exception {
        JsonObject data = IqServer.loadData(null);
        // The version is overridden so that each test can pick a value above or below the required
        // one.
        data.addProperty("version", version);
        // Port 0 is passed; the port actually in use is read back through getPort.
        server = new IqServer(0, data);
        artifactory.put("maven-remote", repository("maven-remote", "remote", "maven"));
        artifactory.put("npm-local", repository("npm-local", "local", "npm"));
        artifactory.put("pypi-remote", repository("pypi-remote", "remote", "pypi"));
        // The three repositories cover three modes (quarantine, audit, disabled), and the password
        // parameter lets a test leave that setting empty.
        File file = Files.writeString(dir.resolve("firewall.properties"), String.join("\n",
            "firewall.iq.url=http://localhost:" + server.getPort(), "firewall.iq.username=admin",
            "firewall.iq.password=" + password, "firewall.repository.manager.id=rm-1",
            "firewall.repo.maven-remote=quarantine", "firewall.repo.npm-local=audit",
            "firewall.repo.pypi-remote=disabled")).toFile();
        FirewallProperties properties = new FirewallProperties(file);
        // These HTTP credentials are fixed, so only the password in the file differs between
        // tests.
        HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
        configuration.setServerUrl(properties.getIqUrl());
        SimpleAuthentication authentication = new SimpleAuthentication();
        authentication.setUsername("admin");
        authentication.setPassword("admin123");
        configuration.setServerAuth(authentication);
        // The same repositories view and properties are shared by all parts, so map and file
        // changes reach each of them.
        return new IqRepositoryConfigurationSynchronization(LoggerFactory.getLogger("test"), "1.0", repositories,
            new FirewallRepositories(repositories, properties), new HostedRepositories(repositories, properties),
            properties, configuration, new CustomMessageService(configuration));
    }

    /**
     * An error status comes back as its code string, such as "404", so a test can compare it;
     * checking it first avoids the exception that getInputStream throws on error codes.
     */
    private String iq(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort()
            + "/rest/integration/artifactory/repositories/rm-1/" + path).openConnection();
        connection.setRequestMethod(method);
        // Basic authentication with the admin credentials.
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        if (connection.getResponseCode() >= 300) {
            return connection.getResponseCode() + "";
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String firewallProperties() throws Exception {
        return Files.readString(dir.resolve("firewall.properties"));
    }

    @Test
    void firstRunPushesEnabledRepositoriesAndModesFollowIq() throws Exception {
        // 1.170.0 is above the required version, so the full run goes ahead.
        IqRepositoryConfigurationSynchronization synchronization = synchronization("1.170.0", "admin123");
        synchronization.synchronize();
        String configured = iq("GET", "getConfiguredRepositories");
        // A remote repository is expected as type proxy and a local one as hosted; the disabled
        // pypi-remote must not be sent.
        assertTrue(configured.contains("\"name\":\"maven-remote\",\"format\":\"maven\",\"type\":\"proxy\""), configured);
        assertTrue(configured.contains("\"name\":\"npm-local\",\"format\":\"npm\",\"type\":\"hosted\""), configured);
        assertFalse(configured.contains("pypi-remote"));
        assertEquals("Blocked by the repository firewall: ask the security team for a waiver.",
            synchronization.getCustomMessage());

        // The mode is changed on the server side, and the next run must write it back into the
        // properties file.
        iq("POST", "npm-local/mode/policyCompliantComponentSelection");
        synchronization.synchronize();
        assertTrue(firewallProperties().contains("firewall.repo.npm-local=policyCompliantComponentSelection"));

        // A repository removed locally must disappear from the server after the next run.
        artifactory.remove("maven-remote");
        synchronization.synchronize();
        assertFalse(iq("GET", "getConfiguredRepositories").contains("maven-remote"));
    }

    @Test
    void aMissingSettingStopsTheRunBeforeAnyRequest() throws Exception {
        // With an empty password the run must stop early, and the test expects the listing to
        // answer 404 because nothing was configured for rm-1.
        synchronization("1.170.0", "").synchronize();
        assertEquals("404", iq("GET", "getConfiguredRepositories"));
    }

    @Test
    void aServerBelowTheRequiredVersionStopsTheCall() throws Exception {
        // 1.160.0 is too old, so both the flag and the collected configurations must stay
        // untouched.
        IqRepositoryConfigurationSynchronization synchronization = synchronization("1.160.0", "admin123");
        synchronization.synchronize();
        assertFalse(synchronization.updatedRepositoryConfigurationsInIq);
        assertTrue(synchronization.repositoryConfigurations.isEmpty());
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The version is taken from the second slash-separated part of the Server header; a header
        // with no slash yields null.
        response.addHeader("Server", "IQServer/1.160.0/extra");
        assertEquals("1.160.0", IqRepositoryConfigurationSynchronization.getIqServerVersionFromServerHeader(response));
        response.setHeader("Server", "IQServer");
        assertNull(IqRepositoryConfigurationSynchronization.getIqServerVersionFromServerHeader(response));
        // These two checks place the threshold at 1.168.0, where a qualified version such as
        // -SNAPSHOT still passes.
        assertTrue(IqRepositoryConfigurationSynchronization.isIqServerVersionValid("1.168.0-SNAPSHOT"));
        assertFalse(IqRepositoryConfigurationSynchronization.isIqServerVersionValid("1.167.9"));
    }

    @Test
    void modesMapToDtosAndBack() {
        // Every mode must survive the trip to a DTO and back; the gradle package type is expected
        // to map to maven, and remote to proxy.
        for (FirewallProperties.MODE mode : FirewallProperties.MODE.values()) {
            RepositoryDTO dto = IqRepositoryConfigurationSynchronization.toRepositoryDTO(
                repository("r", "remote", "gradle"), mode);
            assertEquals(mode, IqRepositoryConfigurationSynchronization.toMode(dto));
            assertEquals("maven", dto.format);
            assertEquals(RepositoryType.proxy, dto.type);
        }
        // A local repository with no mode becomes hosted and reads back as disabled.
        RepositoryDTO hosted = IqRepositoryConfigurationSynchronization.toRepositoryDTO(
            repository("r", "local", "npm"), null);
        assertEquals(RepositoryType.hosted, hosted.type);
        assertEquals(FirewallProperties.MODE.disabled, IqRepositoryConfigurationSynchronization.toMode(hosted));
        // A properties file that does not exist yields null for a mode instead of an error.
        assertNull(new FirewallProperties(new File("missing.properties")).getRepositoryMode("r"));
    }

    @Test
    void thePluginRunsOnItsCron() throws Exception {
        // Called only to start the server and write the file; the returned object is not used.
        synchronization("1.170.0", "admin123");
        // Quartz-style six-field expression with seconds first, meaning every second.
        Files.writeString(dir.resolve("firewall.properties"), "\n"
            + FirewallProperties.SYNCHRONIZATION_CRON + "=* * * ? * *\n", StandardOpenOption.APPEND);
        try (FirewallPlugin plugin = new FirewallPlugin(repositories, LoggerFactory.getLogger("test"), "1.0",
            dir.resolve("firewall.properties").toFile())) {
            // Polls up to 50 times at 100 ms, about five seconds, and treats a custom message as
            // the sign that a scheduled run has finished.
            for (int i = 0; i < 50 && plugin.getCustomMessage() == null; i++) {
                Thread.sleep(100);
            }
            // The listing containing npm-local shows that a scheduled run, not a direct call,
            // configured the server.
            assertTrue(iq("GET", "getConfiguredRepositories").contains("npm-local"));
        }
    }
}
