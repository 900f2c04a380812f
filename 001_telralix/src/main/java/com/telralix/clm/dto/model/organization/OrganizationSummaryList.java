package com.telralix.clm.dto.model.organization;

import java.util.ArrayList;
import java.util.List;

/**
 * IQ Server's answer to a request for organizations.
 */
public class OrganizationSummaryList {

    private List<OrganizationSummary> organizationSummaries = new ArrayList<>();

    public List<OrganizationSummary> getOrganizationSummaries() {
        return organizationSummaries;
    }
}
