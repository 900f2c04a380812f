package com.telralix.nexus.api.repository.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One repository of the server's repository list, as it comes in the XML.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoriesItem {

    private String id;

    private String name;

    private String repoType;

    private String repoPolicy;

    private String format;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRepoType() {
        return repoType;
    }

    public String getRepoPolicy() {
        return repoPolicy;
    }

    public String getFormat() {
        return format;
    }
}
