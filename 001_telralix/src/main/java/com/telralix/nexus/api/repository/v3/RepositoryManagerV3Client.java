/*
 * Declares the client operations against a repository manager: reading its version and repository
 * list, uploading a component, and tag handling, with bulk associate, disassociate, move and
 * delete calls that select components either by a tag name or by an attribute map, each returning
 * the affected components' info.
 */
package com.telralix.nexus.api.repository.v3;

import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface RepositoryManagerV3Client {
  NxrmVersion getVersion() throws RepositoryManagerException;

  List<Repository> getRepositories() throws RepositoryManagerException;

  void upload(String repositoryName, Component component) throws RepositoryManagerException;

  void upload(String repositoryName, Component component, String path) throws RepositoryManagerException;

  /**
   * An absent tag is expressed as an empty Optional, not as null.
   */
  Optional<Tag> getTag(String tagName) throws RepositoryManagerException;

  Tag createTag(String tagName) throws RepositoryManagerException;

  Tag createTag(String tagName, Map<String, Object> attributes) throws RepositoryManagerException;

  List<ComponentInfo> associate(String tagName, Map<String, String> attributes) throws RepositoryManagerException;

  List<ComponentInfo> disassociate(String tagName, Map<String, String> attributes) throws RepositoryManagerException;

  List<ComponentInfo> move(String tagName, String destination) throws RepositoryManagerException;

  /**
   * The destination comes first here, unlike the tag-based overload; the two are told apart by the
   * second argument's type.
   */
  List<ComponentInfo> move(String destination, Map<String, String> attributes) throws RepositoryManagerException;

  List<ComponentInfo> delete(String tagName) throws RepositoryManagerException;

  List<ComponentInfo> delete(Map<String, String> attributes) throws RepositoryManagerException;
}
