package com.telralix.nexus.api.repository.v2;

import java.io.File;
import java.util.Objects;

/**
 * POM file for a GAV coordinates
 */
public class MavenPom implements Coordinates {

  private File pomFile;

  /**
   * Only null is rejected; unlike MavenAsset, the POM file is not checked for existence.
   */
  public MavenPom(File pomFile) {
    Objects.requireNonNull(pomFile, "POM file is required.");
    this.pomFile = pomFile;
  }

  /**
   * Get pom file.
   * @return project descriptor
   */
  public File getPomFile() {
    return pomFile;
  }
}
