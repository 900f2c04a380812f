/*
 * Tests RepositoryManagerV3Client against a NexusServer started fresh before each test, so
 * uploads, tags and moves never leak between tests. component() builds in-memory Component and
 * Asset objects for the client to upload, and fetch() reads the stored bytes back over HTTP under
 * repository/. Tests cover version and repository listing, uploads with and without a directory,
 * and tag creation. They also cover the search-driven associate, move, disassociate and delete
 * calls, each returning the components it touched. Errors are expected as
 * RepositoryManagerException, whose getResponseStatus and getResponseMessage expose the server's
 * reply as Optionals.
 */
package com.telralix.nexus.api.repository.v3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.nexus.api.common.Authentication;
import com.telralix.nexus.api.common.ServerConfig;
import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.nexus.NexusServer;

class RepositoryManagerV3ClientTest {

    private NexusServer server;

    private URI address;

    private RepositoryManagerV3Client client;

    @BeforeEach
    void start() throws Exception {
        server = new NexusServer(0, NexusServer.loadSettings(null));
        address = URI.create("http://localhost:" + server.getPort() + "/");
        client = RepositoryManagerV3ClientBuilder.create()
            .withServerConfig(new ServerConfig(address, new Authentication("admin", "admin123")))
            .build();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Wraps exactly one asset into a component of the given format. The file argument serves as
     * both the asset's name and its filename.
     */
    private static Component component(String format, Map<String, String> attributes, String file, String content,
                                       Map<String, String> assetAttributes)
    {
        Asset asset = new Asset() {
            public String getName() {
                return file;
            }

            public String getFilename() {
                return file;
            }

            public Map<String, String> getAttributes() {
                return assetAttributes;
            }

            // Returns a new stream on every call, so each reader starts from the first byte.
            public InputStream getData() {
                return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            }
        };
        return new Component() {
            public String getFormat() {
                return format;
            }

            public Collection<Asset> getAssets() {
                return List.of(asset);
            }

            public Map<String, String> getAttributes() {
                return attributes;
            }
        };
    }

    /**
     * Uploads a maven2 jar into releases under group org.acme. Its content is the artifact and
     * version joined by a space, which the tests later compare byte for byte.
     */
    private void uploadJar(String artifact, String version) throws RepositoryManagerException {
        client.upload("releases", component("maven2",
            Map.of("groupId", "org.acme", "artifactId", artifact, "version", version),
            artifact + ".jar", artifact + " " + version, Map.of("extension", "jar")));
    }

    private byte[] fetch(String path) throws Exception {
        URLConnection connection = address.resolve("repository/" + path).toURL().openConnection();
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Formats each component as repository:name:version, so a whole result can be compared against
     * one list.
     */
    private static List<String> names(List<ComponentInfo> components) {
        return components.stream().map(c -> c.getRepository() + ":" + c.getName() + ":" + c.getVersion())
            .collect(Collectors.toList());
    }

    @Test
    void readsVersionAndRepositories() throws Exception {
        assertEquals("3.61.0-02", client.getVersion().getVersion());
        assertEquals("OSS", client.getVersion().getEdition());
        List<Repository> repositories = client.getRepositories();
        assertEquals(List.of("files", "releases", "snapshots", "staging"),
            repositories.stream().map(Repository::getName).collect(Collectors.toList()));
        assertEquals("raw", repositories.get(0).getFormat());
    }

    @Test
    void uploadsWithAndWithoutPath() throws Exception {
        uploadJar("lib", "1.0");
        assertArrayEquals("lib 1.0".getBytes(StandardCharsets.UTF_8), fetch("releases/org/acme/lib/1.0/lib-1.0.jar"));
        // The third argument gives a raw upload its directory, so the file lands at
        // files/docs/2024/notes.txt.
        client.upload("files", component("raw", Map.of(), "notes.txt", "notes", Map.of()), "docs/2024");
        assertArrayEquals("notes".getBytes(StandardCharsets.UTF_8), fetch("files/docs/2024/notes.txt"));

        // Without that directory the raw upload is refused, and the server's reason is carried in
        // the exception.
        RepositoryManagerException noPath = assertThrows(RepositoryManagerException.class,
            () -> client.upload("files", component("raw", Map.of(), "a.txt", "a", Map.of())));
        assertEquals(Optional.of("Missing field directory"), noPath.getResponseMessage());
        RepositoryManagerException unknown = assertThrows(RepositoryManagerException.class, () -> client.upload("nope",
            component("raw", Map.of(), "a.txt", "a", Map.of()), "x"));
        assertEquals(Optional.of(404), unknown.getResponseStatus());
        assertEquals(Optional.of("Repository 'nope' not found"), unknown.getResponseMessage());
    }

    @Test
    void tagsAreCreatedReadAndRefusedTwice() throws Exception {
        // An unknown tag yields Optional.empty rather than an exception.
        assertEquals(Optional.empty(), client.getTag("build-1"));
        Tag created = client.createTag("build-1", Map.of("branch", "main"));
        assertEquals("build-1", created.getName());
        Tag read = client.getTag("build-1").get();
        assertEquals(Map.of("branch", "main"), read.getAttributes());
        // The one-argument createTag gives a tag with empty attributes.
        assertEquals(Map.of(), client.createTag("build-2").getAttributes());

        // Creating a tag that already exists fails, and the server's message appears both as the
        // response message and in the exception message.
        RepositoryManagerException twice = assertThrows(RepositoryManagerException.class,
            () -> client.createTag("build-1"));
        assertEquals(Optional.of("Tag 'build-1' already exists"), twice.getResponseMessage());
        assertTrue(twice.getMessage().contains("already exists"));
    }

    @Test
    void associateMoveDisassociateAndDelete() throws Exception {
        uploadJar("lib", "1.0");
        uploadJar("app", "2.0");
        client.createTag("release", Map.of());
        // These search criteria match lib in releases but not app.
        Map<String, String> lib = Map.of("repository", "releases", "name", "lib");

        // associate tags the matching components and returns them. move then relocates everything
        // tagged release into staging, and the jar is readable at its new path.
        assertEquals(List.of("releases:lib:1.0"), names(client.associate("release", lib)));
        assertEquals(List.of("staging:lib:1.0"), names(client.move("release", "staging")));
        assertArrayEquals("lib 1.0".getBytes(StandardCharsets.UTF_8), fetch("staging/org/acme/lib/1.0/lib-1.0.jar"));
        // Here move takes search criteria instead of a tag: app was never tagged but is found by
        // name and moved into snapshots.
        assertEquals(List.of("snapshots:app:2.0"), names(client.move("snapshots", Map.of("name", "app"))));

        // Disassociating removes the tag from lib, so deleting by that tag finds nothing. Deleting
        // by version then removes app from snapshots.
        assertEquals(List.of("staging:lib:1.0"), names(client.disassociate("release", Map.of("name", "lib"))));
        assertEquals(List.of(), names(client.delete("release")));
        assertEquals(List.of("snapshots:app:2.0"), names(client.delete(Map.of("version", "2.0"))));
        // Tagging lib again lets the delete by tag remove it. Since both components are then gone,
        // the final group search deletes nothing.
        client.associate("release", Map.of("name", "lib"));
        assertEquals(List.of("staging:lib:1.0"), names(client.delete("release")));
        assertEquals(List.of(), names(client.delete(Map.of("group", "org.acme"))));
    }

    @Test
    void tagAndSearchErrorsCarryTheServersMessage() throws Exception {
        uploadJar("lib", "1.0");
        RepositoryManagerException noTag = assertThrows(RepositoryManagerException.class,
            () -> client.associate("missing", Map.of("name", "lib")));
        assertEquals(Optional.of(404), noTag.getResponseStatus());
        RepositoryManagerException noDestination = assertThrows(RepositoryManagerException.class,
            () -> client.move("nowhere", Map.of("name", "lib")));
        assertEquals(Optional.of("Destination repository 'nowhere' not found"), noDestination.getResponseMessage());
        RepositoryManagerException wrongFormat = assertThrows(RepositoryManagerException.class,
            () -> client.move("files", Map.of("name", "lib")));
        assertEquals(Optional.of(400), wrongFormat.getResponseStatus());
        RepositoryManagerException badSearch = assertThrows(RepositoryManagerException.class,
            () -> client.delete(Map.of("colour", "red")));
        assertEquals(Optional.of("Unknown search attribute 'colour'"), badSearch.getResponseMessage());
    }
}
