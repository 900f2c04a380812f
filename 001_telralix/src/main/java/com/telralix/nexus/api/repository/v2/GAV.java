/*
 * Immutable holder for four Maven coordinate parts, read back through plain getters.
 */
package com.telralix.nexus.api.repository.v2;

import java.util.Objects;

/**
 * Maven coordinates: group, artifact, version and packaging.
 */
public class GAV implements Coordinates {

    private final String groupId;

    private final String artifactId;

    private final String version;

    private final String packaging;

    /**
     * Each part must be non-null, or a NullPointerException names the missing part; empty strings
     * are accepted.
     */
    public GAV(final String groupId, final String artifactId, final String version, final String packaging) {
        this.groupId = Objects.requireNonNull(groupId, "Group ID is required.");
        this.artifactId = Objects.requireNonNull(artifactId, "Artifact ID is required.");
        this.version = Objects.requireNonNull(version, "Version is required.");
        this.packaging = Objects.requireNonNull(packaging, "Packaging is required.");
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getPackaging() {
        return packaging;
    }
}
