/*
 * Reads module index files through a ModuleIoManager, one Module per file in input order. It warns
 * through the optional logger when a file's format version differs from the version a freshly
 * constructed Module reports. The nested Factory builds the manager with the logger when one is
 * present.
 */
package com.telralix.nexus.api.iq.impl;

import com.telralix.insight.scan.module.model.Module;
import com.telralix.insight.scan.module.model.io.ModuleIoManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Loads Module objects from disk
 */
public class ModuleReader {
  /**
   * The format version of a default Module, taken once at class load, is the expected version for
   * every file read.
   */
  private static final String MODULE_XML_FORMAT = new Module().getFormatVersion();
  private final Optional<Logger> log;
  private final ModuleIoManager moduleIoManager;

  public ModuleReader(final Optional<Logger> log, final ModuleIoManager moduleIoManager) {
    this.log = log;
    this.moduleIoManager = moduleIoManager;
  }

  public List<Module> getModules(final List<File> moduleIndexes) throws IOException {
    List<Module> modules = new ArrayList<>();

    // An empty list yields an empty result. A read failure on any file propagates as IOException
    // and drops the modules already read.
    for (File moduleIndex : moduleIndexes) {
      Module module = moduleIoManager.readModule(moduleIndex);
      // A mismatch only warns, and the module is still added. Without a logger no comparison is
      // made at all.
      if (log.isPresent() && !MODULE_XML_FORMAT.equals(module.getFormatVersion())) {
        log.get().warn("Unexpected file format in " + moduleIndex + ", scan might be inaccurate, please ensure the employed IQ client tools are compatible");
      }
      modules.add(module);
    }

    return modules;
  }

  public static class Factory {
    private Factory() {
    }

    public static ModuleReader getModuleReader(Optional<Logger> log) {
      ModuleIoManager moduleIoManager;

      if (log.isPresent()) {
        moduleIoManager = new ModuleIoManager(log.get());
      } else {
        moduleIoManager = new ModuleIoManager();
      }

      return new ModuleReader(log, moduleIoManager);
    }
  }
}
