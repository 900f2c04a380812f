package com.telralix.nexus.api.repository.v2.impl;

import com.telralix.nexus.api.repository.v2.Repositories;
import com.telralix.nexus.api.repository.v2.RepositoriesItem;
import com.telralix.nexus.api.repository.v2.RepositoryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RepositoryInfoTranslator
{

    /**
     * Translates a RepositoriesItem instance to a RepositoryInfo instance.
     *
     * @param repositoriesItem object containing unparsed data
     * @return fully-populated object
     */
    public RepositoryInfo translateRepositoriesItem(RepositoriesItem repositoriesItem)
    {
        // Rejects a null item here. A missing id, name, type or format then fails inside
        // RepositoryInfo with NullPointerException.
        Objects.requireNonNull(repositoriesItem, "RepositoriesItem must not be null");

        // Passes format before policy to match the RepositoryInfo constructor's parameter order.
        return new RepositoryInfo(repositoriesItem.getId(),
                                repositoriesItem.getName(),
                                repositoriesItem.getRepoType(),
                                repositoriesItem.getFormat(),
                                repositoriesItem.getRepoPolicy());
    }

    /**
     * Translates a Repositories instance to a list of RepositoryInfo instance.
     *
     * @param repositories object containing unparsed data
     * @return fully-populated list of objects
     */
    public List<RepositoryInfo> translateRepositories(Repositories repositories)
    {
        // Keeps the server's order. One invalid item aborts the whole translation, with no partial
        // list returned.
        List<RepositoryInfo> internalRepositories = new ArrayList<>();

        for (RepositoriesItem repoItem : repositories.getData().getRepositories()) {
            internalRepositories.add(translateRepositoriesItem(repoItem));
        }

        return internalRepositories;
    }
}
