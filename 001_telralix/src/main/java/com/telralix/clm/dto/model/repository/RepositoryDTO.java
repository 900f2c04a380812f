package com.telralix.clm.dto.model.repository;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A repository's firewall configuration as IQ Server keeps it for a repository manager.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryDTO {

    public String name;

    public String format;

    public RepositoryType type;

    public boolean auditEnabled;

    public boolean quarantineEnabled;

    public boolean policyCompliantComponentSelectionEnabled;

    public boolean namespaceConfusionProtectionEnabled;
}
