/*
 * Builds InternalIqClient instances: create() gives the inherited builder an instantiator that
 * calls the DefaultIqClient constructor, and withInstanceId sets the inherited instance id field
 * before building.
 */
package com.telralix.nexus.api.iq.internal;

import com.telralix.nexus.api.iq.impl.AbstractIqClientBuilder;
import com.telralix.nexus.api.iq.impl.DefaultIqClient;
import com.telralix.nexus.api.iq.impl.IqClientInstantiator;

import java.util.Optional;

public class InternalIqClientBuilder extends AbstractIqClientBuilder<InternalIqClient> {
  InternalIqClientBuilder(final IqClientInstantiator<InternalIqClient> iqClientInstantiator) {
    super(iqClientInstantiator);
  }

  public AbstractIqClientBuilder<InternalIqClient> withInstanceId(final String instanceId) {
    // Optional.of rejects a null id with a NullPointerException, so an id must be given here.
    this.instanceId = Optional.of(instanceId);
    return this;
  }

  public static InternalIqClientBuilder create() {
    return new InternalIqClientBuilder(DefaultIqClient::new);
  }
}
