/*
 * Holds one application's ids, name and organization id as IQ Server lists them; with no setters,
 * the values come only from the mapped JSON.
 */
package com.telralix.clm.dto.model.application;

/**
 * An application as IQ Server lists it.
 */
public class ApplicationSummary {

    private String id;

    private String publicId;

    private String name;

    private String organizationId;

    public String getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
