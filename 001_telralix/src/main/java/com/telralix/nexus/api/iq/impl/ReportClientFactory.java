/*
 * Creates a new ReportClient for each request, pairing the shared HTTP configuration with the
 * given application and scan ids. Nothing is cached between calls.
 */
package com.telralix.nexus.api.iq.impl;

import com.telralix.insight.brain.client.ReportClient;
import com.telralix.insight.client.utils.HttpClientUtils;

/**
 * Returns ReportClients on demand, using given configuration.
 */
public class ReportClientFactory {
  private final HttpClientUtils.Configuration configuration;

  public ReportClientFactory(final HttpClientUtils.Configuration configuration) {
    this.configuration = configuration;
  }

  public ReportClient get(String applicationId, String scanId) {
    return new ReportClient(configuration, applicationId, scanId);
  }
}
