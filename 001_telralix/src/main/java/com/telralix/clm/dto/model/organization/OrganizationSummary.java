package com.telralix.clm.dto.model.organization;

/**
 * An organization as IQ Server lists it.
 */
public class OrganizationSummary {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
