package com.telralix.nexus.api.repository.v3;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a component in terms of Nexus Repository Manager 3.
 */
public interface Component {
  /**
   * Format of the component, which determines how its assets are uploaded.
   */
  String getFormat();

  Collection<Asset> getAssets();

  Map<String, String> getAttributes();
}
