package com.telralix.insight.scan.model;

/**
 * The kind of scan file a client sends to IQ Server for evaluation.
 */
public enum ClientScanType {
    SONATYPE
}
