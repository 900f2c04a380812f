package com.telralix.nexus.api.repository.v2;

import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.util.Collection;

/**
 * Implementation of this interface give service to upload specific type of component
 * @param <T> Type of component coordinates
 * @param <U> Type of asset that can be attached to the coordinates
 */
public interface ComponentUploadStrategy<T extends Coordinates, U extends Asset>
{
    /**
     * Attaches every asset in the collection to one set of coordinates in the repository with the
     * given id.
     */
    void uploadComponent(String repositoryId, T coordinates, Collection<U> assets) throws RepositoryManagerException;
}
