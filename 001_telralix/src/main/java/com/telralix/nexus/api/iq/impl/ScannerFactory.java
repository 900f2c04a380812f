package com.telralix.nexus.api.iq.impl;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Hands out scanners that log to the given logger.
 */
public class ScannerFactory {

    public Scanner getScanner(final Optional<Logger> log) {
        return new Scanner(log);
    }
}
