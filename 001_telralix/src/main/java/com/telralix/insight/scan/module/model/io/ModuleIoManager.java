/*
 * Parses a module index XML file into a Module with Jackson, logging each read at debug level only
 * when a logger was given.
 */
package com.telralix.insight.scan.module.model.io;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.telralix.insight.scan.module.model.Module;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Reads module index files (XML).
 */
public class ModuleIoManager {

    /**
     * Unknown elements are ignored, so an index with extra fields still loads.
     */
    private final XmlMapper xmlMapper = XmlMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    private final Logger log;

    public ModuleIoManager() {
        this(null);
    }

    public ModuleIoManager(final Logger log) {
        this.log = log;
    }

    public Module readModule(final File moduleIndex) throws IOException {
        if (log != null) {
            log.debug("Reading module index {}", moduleIndex);
        }
        try {
            return xmlMapper.readValue(moduleIndex, Module.class);
        }
        catch (IOException e) {
            // The rethrow adds the file path to the parser's message and keeps the original
            // exception as the cause.
            throw new IOException("Could not read module index " + moduleIndex + ": " + e.getMessage(), e);
        }
    }
}
