package com.telralix.insight.scan.model;

import java.io.File;

/**
 * A scan file ready to be evaluated, and whether it holds third-party (module) content.
 */
public class ClientScanResult {

    private final File scanFile;

    private final boolean hasThirdPartyScanContent;

    public ClientScanResult(final File scanFile, final boolean hasThirdPartyScanContent) {
        this.scanFile = scanFile;
        this.hasThirdPartyScanContent = hasThirdPartyScanContent;
    }

    public File getScanFile() {
        return scanFile;
    }

    public boolean hasThirdPartyScanContent() {
        return hasThirdPartyScanContent;
    }
}
