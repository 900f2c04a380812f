/*
 * Holds the core Maven packaging names as string constants.
 */
package com.telralix.nexus.api.repository.v2;

import java.util.Arrays;
import java.util.List;

/**
 * List of Maven package types.
 */
public class MavenPackageType {

  public static final String POM = "pom";
  public static final String JAR = "jar";
  public static final String WAR = "war";
  public static final String EAR = "ear";
  public static final String RAR = "rar";
  public static final String PAR = "par";
  public static final String MAVEN_ARCHETYPE = "maven-archetype";
  public static final String MAVEN_PLUGIN = "maven-plugin";

  /**
   * Builds a new fixed-size list of all eight names in declaration order on each call, so callers
   * cannot add or remove entries.
   */
  public static List<String> getCorePackageTypes() {
    return Arrays.asList(POM, JAR, WAR, EAR, RAR, PAR, MAVEN_ARCHETYPE, MAVEN_PLUGIN);
  }

}
