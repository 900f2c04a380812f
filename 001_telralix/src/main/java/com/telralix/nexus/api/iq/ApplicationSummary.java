/*
 * An immutable, serializable value holding an application's id, public id and name as given.
 */
package com.telralix.nexus.api.iq;

import java.io.Serializable;

/**
 * An application known to IQ Server.
 */
public class ApplicationSummary implements Serializable {

    /**
     * Fixed so that Java serialization does not derive the id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private final String id;

    private final String publicId;

    private final String name;

    public ApplicationSummary(final String id, final String publicId, final String name) {
        this.id = id;
        this.publicId = publicId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }
}
