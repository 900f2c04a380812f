/*
 * Fluent builder that requires a server configuration and creates a
 * DefaultRepositoryManagerV3Client for the server's address.
 */
package com.telralix.nexus.api.repository.v3;

import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.AbstractRepositoryManagerClientBuilder;
import com.telralix.nexus.api.repository.v3.impl.DefaultRepositoryManagerV3Client;

import java.util.Objects;

/**
 * Builder for RepositoryManagerV3Client instances.
 */
public class RepositoryManagerV3ClientBuilder
    extends AbstractRepositoryManagerClientBuilder<RepositoryManagerV3ClientBuilder> {

  /**
   * Instances come from create().
   */
  protected RepositoryManagerV3ClientBuilder() {
  }

  public static RepositoryManagerV3ClientBuilder create() {
    return new RepositoryManagerV3ClientBuilder();
  }

  @Override
  protected RepositoryManagerV3ClientBuilder getThis() {
    return this;
  }

  public RepositoryManagerV3Client build() throws RepositoryManagerException {
    Objects.requireNonNull(serverConfig, "Nexus server configuration is required");
    // A client given through withHttpClient takes precedence; otherwise one is built and kept in
    // the field, so a second build() reuses it.
    if (httpClient == null) {
      httpClient = buildHttpClient(serverConfig, proxyConfig);
    }
    return new DefaultRepositoryManagerV3Client(serverConfig.getAddress(), httpClient);
  }
}
