/*
 * Checks the branch names VersionRemediationTitleGenerator builds from a prefix, a component's
 * coordinates and a target version: their form, the sequences removed, cuts to the constructor's
 * limits and the exception types for missing parts.
 */
package com.telralix.nexus.git.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionRemediationTitleGeneratorTest {

    /**
     * Version goes in first and groupId last, so the expected group/artifact/version order shows
     * the name does not follow the map's insertion order.
     */
    private static ComponentIdentifier maven(String group, String artifact, String version) {
        Map<String, String> coordinates = new LinkedHashMap<>();
        coordinates.put("version", version);
        coordinates.put("artifactId", artifact);
        coordinates.put("groupId", group);
        return new ComponentIdentifier("maven", coordinates);
    }

    @Test
    void branchNameFollowsTheCoordinatesWithBannedSequencesRemoved() {
        String name = new VersionRemediationTitleGenerator()
            .generateBranchNameForVersionRemediation("fix", maven("org.acme", "my..lib", "1.0"), "2.0");
        assertEquals("fix/org.acme/mylib/1.0-to-2.0", name);

        // Expected here: the prefix loses its leading slash and tab, ~, ^ and ? go, and so does
        // the artifact's .lock ending.
        String sanitized = new VersionRemediationTitleGenerator()
            .generateBranchNameForVersionRemediation("/fix\t", maven("org~acme", "lib.lock", "1.0^"), "2.0?");
        assertEquals("fix/orgacme/lib/1.0-to-2.0", sanitized);
    }

    @Test
    void longNamesAreCutToTheLimits() {
        VersionRemediationTitleGenerator generator = new VersionRemediationTitleGenerator(50, 30);
        String name = generator.generateBranchNameForVersionRemediation("fix",
            maven("org.acme.some.very.long.group", "artifact", "1.0"), "2.0");
        // Uncut, the name would have 53 characters, so the second limit, 30, is expected to cut it
        // and leave _ as the last character.
        assertEquals(30, name.length());
        assertTrue(name.endsWith("_"), name);

        // With a first limit of 10, the 20-character group is expected as o.e.d.pkg, and a null
        // prefix adds no leading part.
        String part = new VersionRemediationTitleGenerator(10, 243).generateBranchNameForVersionRemediation(null,
            maven("org.example.deep.pkg", "a", "1"), "2");
        assertEquals("o.e.d.pkg/a/1-to-2", part);
    }

    @Test
    void missingVersionOrIdentifierPartsAreRefused() {
        VersionRemediationTitleGenerator generator = new VersionRemediationTitleGenerator();
        ComponentIdentifier component = maven("org.acme", "lib", "1.0");
        // Empty inputs are expected to give IllegalArgumentException, null ones
        // NullPointerException.
        assertThrows(IllegalArgumentException.class,
            () -> generator.generateBranchNameForVersionRemediation("fix", component, ""));
        assertThrows(NullPointerException.class,
            () -> generator.generateBranchNameForVersionRemediation("fix", component, null));
        assertThrows(IllegalArgumentException.class, () -> generator.generateBranchNameForVersionRemediation("fix",
            new ComponentIdentifier("maven", new LinkedHashMap<>()), "2.0"));
        assertThrows(NullPointerException.class, () -> generator.generateBranchNameForVersionRemediation("fix",
            new ComponentIdentifier(null, component.getCoordinates()), "2.0"));
    }
}
