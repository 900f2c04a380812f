/*
 * Assembles a DefaultRepositoryManagerV2Client from the inherited server, proxy and HTTP client
 * settings, supplying a new response handler and translator on each build.
 */
package com.telralix.nexus.api.repository.v2;

import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.AbstractRepositoryManagerClientBuilder;
import com.telralix.nexus.api.repository.v2.impl.DefaultRepositoryManagerV2Client;
import com.telralix.nexus.api.repository.v2.impl.DefaultResponseHandler;
import com.telralix.nexus.api.repository.v2.impl.RepositoryInfoTranslator;

import java.util.Objects;

import org.apache.http.client.ResponseHandler;

/**
 * Builder for RepositoryManagerClient instances.
 */
public class RepositoryManagerV2ClientBuilder
    extends AbstractRepositoryManagerClientBuilder<RepositoryManagerV2ClientBuilder> {

  /**
   * Protected, so callers get instances through create().
   */
  protected RepositoryManagerV2ClientBuilder() {
  }

  public static RepositoryManagerV2ClientBuilder create() {
    return new RepositoryManagerV2ClientBuilder();
  }

  /**
   * Returns this builder as its own type so the inherited fluent setters keep returning
   * RepositoryManagerV2ClientBuilder.
   */
  @Override
  protected RepositoryManagerV2ClientBuilder getThis() {
    return this;
  }

  public RepositoryManagerV2Client build() throws RepositoryManagerException {
    // A preset HTTP client is used as it is; otherwise the server configuration is required, and a
    // client is built from it and the proxy settings and kept on the builder for later builds.
    if (httpClient == null) {
      Objects.requireNonNull(serverConfig, "Nexus server configuration is required");
      httpClient = buildHttpClient(serverConfig, proxyConfig);
    }

    ResponseHandler<Repositories> repositoryInfoResponseHandler = new DefaultResponseHandler();

    RepositoryInfoTranslator repositoryInfoTranslator = new RepositoryInfoTranslator();

    // The base address is read from the server configuration in both cases, so that configuration
    // must be set even when an HTTP client was supplied.
    return new DefaultRepositoryManagerV2Client(serverConfig.getAddress(),
                                                httpClient,
                                                repositoryInfoResponseHandler,
                                                repositoryInfoTranslator);
  }
}
