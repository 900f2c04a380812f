package com.telralix.nexus.api.repository.v3;

/**
 * A component that a tag, move or delete call touched: its repository and coordinates.
 */
public class ComponentInfo {

    private String repository;

    private String group;

    private String name;

    private String version;

    public String getRepository() {
        return repository;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
