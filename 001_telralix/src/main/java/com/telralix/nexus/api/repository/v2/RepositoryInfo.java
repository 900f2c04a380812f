package com.telralix.nexus.api.repository.v2;

import java.util.Objects;

/**
 * Details about a repository.
 */
public class RepositoryInfo
{

    private final String id;

    private final String name;

    private final String repositoryType;

    /**
     * The constructor takes format before repositoryPolicy, the reverse of the field order here.
     */
    private final String repositoryPolicy;

    private final String format;

    /**
     * Create an instance of RepositoryInfo from input attributes.
     *
     * @param id repository ID
     * @param name repository name
     * @param repositoryType repository type
     * @param format repository format
     * @param repositoryPolicy repository policy
     */
    public RepositoryInfo(final String id,
                          final String name,
                          final String repositoryType,
                          final String format,
                          final String repositoryPolicy)
    {
        // Missing id, name, type or format throws NullPointerException. The repository policy
        // alone may be null, so callers must null-check getRepositoryPolicy.
        Objects.requireNonNull(id, "Repository ID is required.");
        Objects.requireNonNull(name, "Repository name is required.");
        Objects.requireNonNull(repositoryType, "Repository Type is required.");
        Objects.requireNonNull(format, "Repository Format is required.");

        this.id = id;
        this.name = name;
        this.repositoryType = repositoryType;
        this.repositoryPolicy = repositoryPolicy;
        this.format = format;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    public String getRepositoryPolicy()
    {
        return repositoryPolicy;
    }

    public String getFormat()
    {
        return format;
    }
}
