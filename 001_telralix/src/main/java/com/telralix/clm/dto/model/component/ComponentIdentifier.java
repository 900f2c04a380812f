package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Identifies a component by its format (such as maven or npm) and its coordinates in that format.
 */
public class ComponentIdentifier {

    private String format;

    private Map<String, String> coordinates = new LinkedHashMap<>();

    public ComponentIdentifier() {
    }

    public ComponentIdentifier(final String format, final Map<String, String> coordinates) {
        this.format = format;
        this.coordinates = coordinates;
    }

    public String getFormat() {
        return format;
    }

    public Map<String, String> getCoordinates() {
        return coordinates;
    }

    /**
     * Rejects an identifier without a format or without coordinates.
     */
    public void validate() {
        Validate.notEmpty(format, "Component format is required");
        Validate.notEmpty(coordinates, "Component coordinates are required");
    }
}
