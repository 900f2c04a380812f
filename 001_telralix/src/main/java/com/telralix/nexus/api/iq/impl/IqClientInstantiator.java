/*
 * Declares a factory hook that builds some IqClient subtype from the same six collaborators
 * DefaultIqClient's constructor takes. This lets callers pick an implementation while assembling
 * dependencies the same way.
 */
package com.telralix.nexus.api.iq.impl;

import com.telralix.insight.brain.client.ConfigurationClient;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.nexus.api.iq.IqClient;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Interface to be used to instantiate specific type of IqClient deps.
 */
public interface IqClientInstantiator<T extends IqClient> {

  T instantiate(ConfigurationClient configurationClient,
                ScannerFactory scannerFactory,
                RestClientFactory.RestClient restClient,
                ReportClientFactory reportClientFactory,
                final Optional<Logger> log,
                final Optional<String> instanceId);

}
