package com.telralix.nexus.api.iq.scan;

import com.telralix.insight.scan.model.Scan;

import java.io.File;

/**
 * A finished scan and the file it was written to.
 */
public class ScanResult {

    private final Scan scan;

    private final File scanFile;

    public ScanResult(final Scan scan, final File scanFile) {
        this.scan = scan;
        this.scanFile = scanFile;
    }

    public Scan getScan() {
        return scan;
    }

    public File getScanFile() {
        return scanFile;
    }
}
