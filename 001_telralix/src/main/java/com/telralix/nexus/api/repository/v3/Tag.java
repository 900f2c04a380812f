package com.telralix.nexus.api.repository.v3;

import java.util.Map;

/**
 * A tag that components can be associated with, with its attributes.
 */
public class Tag {

    private String name;

    private Map<String, Object> attributes;

    private String firstCreated;

    private String lastUpdated;

    public String getName() {
        return name;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getFirstCreated() {
        return firstCreated;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }
}
