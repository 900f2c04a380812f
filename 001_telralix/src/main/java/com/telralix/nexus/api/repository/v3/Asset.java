package com.telralix.nexus.api.repository.v3;

import java.io.InputStream;
import java.util.Map;

public interface Asset {

  /**
   * Prefer getFilename.
   */
  @Deprecated
  String getName();

 /**
  * @return the file name of the asset
  */
  String getFilename();

  /**
   * Format-specific key/value pairs used when uploading.
   */
  Map<String, String> getAttributes();

  InputStream getData();
}
