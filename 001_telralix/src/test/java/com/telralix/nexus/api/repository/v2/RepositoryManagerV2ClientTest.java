/*
 * Tests RepositoryManagerV2Client against a NexusServer started once for the whole class on a free
 * port. Tests upload Maven components, either by coordinates or from a POM. They then read the
 * stored bytes back over plain HTTP with fetch(), which confirms the path derived from the
 * coordinates. Because the server is shared, uploads made by one test stay visible to later ones.
 * Error cases expect RepositoryManagerException carrying the server's message or an authentication
 * failure.
 */
package com.telralix.nexus.api.repository.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.nexus.api.common.Authentication;
import com.telralix.nexus.api.common.ServerConfig;
import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.nexus.NexusServer;

class RepositoryManagerV2ClientTest {

    private static NexusServer server;

    private static URI address;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = new NexusServer(0, NexusServer.loadSettings(null));
        address = URI.create("http://localhost:" + server.getPort() + "/");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds a client for the given password, so tests can compare correct and wrong credentials
     * against the same server.
     */
    private static RepositoryManagerV2Client client(String password) throws RepositoryManagerException {
        return RepositoryManagerV2ClientBuilder.create()
            .withServerConfig(new ServerConfig(address, new Authentication("admin", password)))
            .build();
    }

    /**
     * Reads a stored file by its repository-relative path under content/repositories/, bypassing
     * the client and sending fixed Basic credentials.
     */
    private static byte[] fetch(String path) throws Exception {
        URL url = address.resolve("content/repositories/" + path).toURL();
        java.net.URLConnection connection = url.openConnection();
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private Path file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void listsTheServersRepositories() throws Exception {
        List<RepositoryInfo> repositories = client("admin123").getRepositoryList();
        assertEquals(List.of("files", "releases", "snapshots", "staging"),
            repositories.stream().map(RepositoryInfo::getId).collect(Collectors.toList()));
        // Index 1 is releases, given the id order asserted just above.
        RepositoryInfo releases = repositories.get(1);
        assertEquals("Releases", releases.getName());
        assertEquals("hosted", releases.getRepositoryType());
        assertEquals("maven2", releases.getFormat());
        assertEquals("RELEASE", releases.getRepositoryPolicy());
    }

    @Test
    void uploadsByGavAndByPom() throws Exception {
        RepositoryManagerV2Client client = client("admin123");
        Path jar = file("lib.jar", "jar bytes");
        Path sources = file("lib-sources.jar", "source bytes");
        // Both assets land under org/acme/lib/1.0, taken from the coordinates. The sources
        // classifier on the second asset names it lib-1.0-sources.jar, beside lib-1.0.jar.
        client.uploadComponent("releases", new GAV("org.acme", "lib", "1.0", "jar"),
            List.of(new MavenAsset(jar.toFile(), "jar"), new MavenAsset(sources.toFile(), "jar", "sources")));
        assertArrayEquals(Files.readAllBytes(jar), fetch("releases/org/acme/lib/1.0/lib-1.0.jar"));
        assertArrayEquals(Files.readAllBytes(sources), fetch("releases/org/acme/lib/1.0/lib-1.0-sources.jar"));

        // The POM has no groupId or version of its own, so they come from the parent: org.acme and
        // 2.1, giving the directory org/acme/app/2.1. The war is stored as app-2.1.war, and the
        // POM itself as app-2.1.pom.
        Path pom = file("pom.xml", "<project><parent><groupId>org.acme</groupId><version>2.1</version></parent>"
            + "<artifactId>app</artifactId><packaging>war</packaging></project>");
        Path war = file("app.war", "war bytes");
        client.uploadComponent("releases", new MavenPom(pom.toFile()), List.of(new MavenAsset(war.toFile())));
        assertArrayEquals(Files.readAllBytes(war), fetch("releases/org/acme/app/2.1/app-2.1.war"));
        assertArrayEquals(Files.readAllBytes(pom), fetch("releases/org/acme/app/2.1/app-2.1.pom"));
    }

    @Test
    void serverErrorsAndWrongCredentialsFail() throws Exception {
        MavenAsset jar = new MavenAsset(file("x.jar", "x").toFile());
        RepositoryManagerException unknown = assertThrows(RepositoryManagerException.class, () -> client("admin123")
            .uploadComponent("missing", new GAV("org.acme", "lib", "1.0", "jar"), List.of(jar)));
        assertTrue(unknown.getMessage().contains("Repository with ID='missing' not found"), unknown.getMessage());

        // An empty project element supplies no group, artifact or version, and the message lists
        // all three as missing.
        RepositoryManagerException noCoordinates = assertThrows(RepositoryManagerException.class, () -> client("admin123")
            .uploadComponent("releases", new MavenPom(file("bad.xml", "<project/>").toFile()), List.of(jar)));
        assertTrue(noCoordinates.getMessage().contains("Missing coordinates: g, a, v"), noCoordinates.getMessage());

        // A wrong password makes both listing and uploading fail.
        assertThrows(RepositoryManagerException.class, () -> client("wrong").getRepositoryList());
        assertThrows(RepositoryManagerException.class, () -> client("wrong")
            .uploadComponent("releases", new GAV("org.acme", "lib", "1.0", "jar"), List.of(jar)));
    }
}
