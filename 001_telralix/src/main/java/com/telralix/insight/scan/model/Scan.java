package com.telralix.insight.scan.model;

import com.telralix.insight.scan.module.model.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a scan found, as written to the scan file: the configuration it ran with, every scanned
 * file with its SHA-1, and the modules (third-party content) given to it.
 */
public class Scan {

    private String scanId;

    private String instanceId;

    private Map<String, String> properties = new LinkedHashMap<>();

    private Map<String, String> environment = new LinkedHashMap<>();

    private Set<String> licensedFeatures = new TreeSet<>();

    private List<ScannedFile> files = new ArrayList<>();

    private List<Module> modules = new ArrayList<>();

    /**
     * A scanned file: its path (relative to the base directory when one was given), size and
     * SHA-1.
     */
    public static class ScannedFile {

        private String path;

        private long size;

        private String sha1;

        public ScannedFile(final String path, final long size, final String sha1) {
            this.path = path;
            this.size = size;
            this.sha1 = sha1;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public String getSha1() {
            return sha1;
        }
    }

    public Scan(final String scanId, final String instanceId) {
        this.scanId = scanId;
        this.instanceId = instanceId;
    }

    public String getScanId() {
        return scanId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public Set<String> getLicensedFeatures() {
        return licensedFeatures;
    }

    public List<ScannedFile> getFiles() {
        return files;
    }

    public List<Module> getModules() {
        return modules;
    }

    public boolean hasThirdPartyScanContent() {
        return !modules.isEmpty();
    }
}
