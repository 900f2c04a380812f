package com.telralix.nexus.api.iq;

import java.io.Serializable;

/**
 * Used to construct a snippet of the display name of a component, based on the field:value of a component alert's trigger
 */
public class ComponentDisplayNamePart implements Serializable {

    /**
     * Fixed serial version keeps serialized parts compatible across builds with the same fields.
     */
    private static final long serialVersionUID = 4543461576396548761L;
    /**
     * The field of the component alert's trigger (such as "group")
     */
    public final String field;

    /**
     * The value of the component alert's field (such as "org.acme")
     */
    public final String value;

    /**
     * Create a component display name part from an alert's field and value pair
     *
     * @param field The field that was used in the alert's trigger
     * @param value The value of the field of the alert's trigger, as it applies to this component
     */
    public ComponentDisplayNamePart(final String field, final String value) {
        // Both fields are public and final, set once here; null values are accepted as passed.
        this.field = field;
        this.value = value;
    }
}
