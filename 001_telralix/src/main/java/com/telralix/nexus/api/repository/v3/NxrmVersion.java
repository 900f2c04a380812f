package com.telralix.nexus.api.repository.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's edition and version, as its status XML gives them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NxrmVersion {

    private String edition;

    private String version;

    public String getEdition() {
        return edition;
    }

    public String getVersion() {
        return version;
    }
}
