package com.telralix.nexus.api.repository.v2;

/**
 * List of supported repository format.
 */
public class RepositoryFormat {

  /**
   * Plain lower-case string constants rather than an enum.
   */
  public static final String MAVEN1 = "maven1";
  public static final String MAVEN2 = "maven2";
}
