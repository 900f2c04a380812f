/*
 * Declares the repository client's two operations, listing repositories and uploading a
 * component's assets to a repository by id, both reporting failure as RepositoryManagerException.
 */
package com.telralix.nexus.api.repository.v2;

import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.util.Collection;
import java.util.List;

/**
 * Client for a Sonatype Nexus Repository v2 server.
 */
public interface RepositoryManagerV2Client
{

    void uploadComponent(String repositoryId, Coordinates component, Collection<Asset> asset) throws RepositoryManagerException;

    List<RepositoryInfo> getRepositoryList() throws RepositoryManagerException;
}
