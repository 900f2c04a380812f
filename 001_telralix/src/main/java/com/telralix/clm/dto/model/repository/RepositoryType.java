package com.telralix.clm.dto.model.repository;

/**
 * How a repository manager holds a repository: its own (hosted) or a proxy of a remote one.
 */
public enum RepositoryType {
    hosted,
    proxy
}
