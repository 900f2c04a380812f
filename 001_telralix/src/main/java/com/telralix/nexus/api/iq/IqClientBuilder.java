/*
 * Builds IqClient instances. The create method passes DefaultIqClient's constructor as the
 * instantiator, and the inherited build steps do all configuration and wiring.
 */
package com.telralix.nexus.api.iq;

import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.nexus.api.iq.impl.AbstractIqClientBuilder;
import com.telralix.nexus.api.iq.impl.DefaultIqClient;
import com.telralix.nexus.api.iq.impl.IqClientInstantiator;

/**
 * Builds instances of {@link IqClient}.
 */
public class IqClientBuilder
    extends AbstractIqClientBuilder<IqClient>
{
  IqClientBuilder(final IqClientInstantiator<IqClient> iqClientInstantiator) {
    super(iqClientInstantiator);
  }

  /**
   * Uses the given RestClientFactory instead of the new default one that the other constructor
   * makes.
   */
  IqClientBuilder(final IqClientInstantiator<IqClient> iqClientInstantiator, final RestClientFactory restClientFactory) {
    super(iqClientInstantiator, restClientFactory);
  }

  public static IqClientBuilder create() {
    return new IqClientBuilder(DefaultIqClient::new);
  }
}
