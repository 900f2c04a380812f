/*
 * Base class for the IQ client tests. It gives subclasses the running server's address, a
 * ServerConfig factory for any password, and an authenticated raw GET for inspecting server state
 * directly.
 */
package com.telralix.nexus.api.iq;

import com.telralix.nexus.api.common.Authentication;
import com.telralix.nexus.api.common.ServerConfig;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stub.iq.IqServer;

/** Starts the IQ Server stand-in with its own data for each test. */
abstract class IqServerStandIn {

    IqServer server;

    URI address;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getPort() to build
        // the address.
        server = new IqServer(0, IqServer.loadData(null));
        address = URI.create("http://localhost:" + server.getPort() + "/");
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Only the password varies, so tests can compare correct and wrong credentials with the same
     * user.
     */
    ServerConfig config(String password) {
        return new ServerConfig(address, new Authentication("admin", password));
    }

    /**
     * Sends HTTP Basic credentials of its own, independent of any client, so tests see what a
     * client call actually stored on the server.
     */
    String get(String path) throws Exception {
        URLConnection connection = address.resolve(path).toURL().openConnection();
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
