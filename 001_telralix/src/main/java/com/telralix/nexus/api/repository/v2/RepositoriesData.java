/*
 * Holds the repository entries parsed from a repository list reply.
 */
package com.telralix.nexus.api.repository.v2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class RepositoriesData
{

    /**
     * Each entry maps to a repeated repositories-item element with no enclosing wrapper element,
     * and the list starts empty rather than null.
     */
    @JsonProperty("repositories-item")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<RepositoriesItem> repositories = new ArrayList<>();

    public List<RepositoriesItem> getRepositories()
    {
        return repositories;
    }

    public void setRepositories(List<RepositoriesItem> repositories)
    {
        this.repositories = repositories;
    }

}
