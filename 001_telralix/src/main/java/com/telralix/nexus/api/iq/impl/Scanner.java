/*
 * Builds a scan record from the configuration, environment, licensed features and modules, then
 * walks each target and adds every regular file with its size and SHA-1. The whole record goes to
 * a new temporary JSON file, and scan returns both the record and that file in a ScanResult; sha1
 * is its only helper.
 */
package com.telralix.nexus.api.iq.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.module.model.Module;
import com.telralix.nexus.api.iq.scan.ScanResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Walks the scan targets (directories recursively), fingerprints each file with SHA-1 and writes
 * the scan, with its configuration and the given modules, to a scan file.
 */
public class Scanner {

    private final Optional<Logger> log;

    public Scanner(final Optional<Logger> log) {
        this.log = log;
    }

    public ScanResult scan(final Properties config,
                           final List<File> targets,
                           final Optional<File> baseDirectory,
                           final Optional<String> instanceId,
                           final Map<String, String> envVars,
                           final List<Module> modules,
                           final Set<String> licensedFeatures) throws IOException
    {
        // Each call gets a fresh random id; an absent instance id is stored as null.
        Scan scan = new Scan(UUID.randomUUID().toString(), instanceId.orElse(null));
        // stringPropertyNames also returns keys from the defaults of config, and skips any entry
        // whose key or value is not a String.
        for (String name : config.stringPropertyNames()) {
            scan.getProperties().put(name, config.getProperty(name));
        }
        if (envVars != null) {
            scan.getEnvironment().putAll(envVars);
        }
        scan.getLicensedFeatures().addAll(licensedFeatures);
        scan.getModules().addAll(modules);

        // Made absolute and normalized, like each file path below, so startsWith compares like
        // with like.
        Optional<Path> base = baseDirectory.map(dir -> dir.toPath().toAbsolutePath().normalize());
        for (File target : targets) {
            // A missing target ends the call before any scan file is written.
            if (!target.exists()) {
                throw new FileNotFoundException("Scan target " + target + " does not exist");
            }
            List<Path> files;
            // A target that is a plain file walks to just itself; closing the stream frees the
            // directory handles.
            try (Stream<Path> walk = Files.walk(target.toPath())) {
                // Sorting makes the file order repeatable within each target.
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                Path absolute = file.toAbsolutePath().normalize();
                // With base /work, /work/lib/a.jar becomes "lib/a.jar"; a file outside the base
                // keeps its absolute path, and on Windows the separators turn into '/'.
                String path = base.filter(absolute::startsWith).map(b -> b.relativize(absolute)).orElse(absolute)
                    .toString().replace(File.separatorChar, '/');
                scan.getFiles().add(new Scan.ScannedFile(path, Files.size(file), sha1(file)));
            }
        }
        log.ifPresent(logger -> logger.info("Scanned {} files and {} modules.", scan.getFiles().size(),
            scan.getModules().size()));

        // The file is not deleted here; whoever receives the ScanResult owns it.
        File scanFile = Files.createTempFile("scan-", ".json").toFile();
        new ObjectMapper().writeValue(scanFile, scan);
        return new ScanResult(scan, scanFile);
    }

    /**
     * Reads the file in 8 KiB chunks and returns the digest as 40 lowercase hex characters.
     */
    private static String sha1(final Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException e) {
            // Rewrapped so that callers handle a single exception type.
            throw new IOException(e.getMessage(), e);
        }
    }
}
