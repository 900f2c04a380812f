package com.telralix.iq.artifactory;

import java.io.File;

/**
 * The settings of firewall.properties together with the file they are written back to.
 */
public class Properties extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    private final File file;

    public Properties(final File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
