package com.telralix.clm.dto.model.component;

import com.telralix.nexus.api.iq.ComponentDisplayNamePart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds display names from component identifiers.
 */
public final class ComponentDisplayNameUtil {

    /**
     * The coordinate fields of each format in their natural order; coordinates of other formats
     * keep the order the identifier has.
     */
    private static final Map<String, List<String>> FIELD_ORDER = new HashMap<>();

    static {
        FIELD_ORDER.put("maven", Arrays.asList("groupId", "artifactId", "version", "classifier", "extension"));
        FIELD_ORDER.put("npm", Arrays.asList("packageId", "version"));
        FIELD_ORDER.put("nuget", Arrays.asList("packageId", "version"));
        FIELD_ORDER.put("pypi", Arrays.asList("name", "version", "qualifier", "extension"));
    }

    private ComponentDisplayNameUtil() {
    }

    /**
     * One field part per non-empty coordinate, with a label-only part (" : ") between them.
     */
    public static ComponentDisplayName fromIdentifier(final ComponentIdentifier identifier) {
        List<String> fields = new ArrayList<>(FIELD_ORDER.getOrDefault(identifier.getFormat(), new ArrayList<>()));
        for (String field : identifier.getCoordinates().keySet()) {
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        ComponentDisplayName displayName = new ComponentDisplayName();
        for (String field : fields) {
            String value = identifier.getCoordinates().get(field);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (!displayName.parts.isEmpty()) {
                displayName.parts.add(new ComponentDisplayNamePart(null, " : "));
            }
            displayName.parts.add(new ComponentDisplayNamePart(field, value));
        }
        return displayName;
    }
}
