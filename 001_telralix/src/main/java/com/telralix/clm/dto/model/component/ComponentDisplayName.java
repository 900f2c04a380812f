package com.telralix.clm.dto.model.component;

import com.telralix.nexus.api.iq.ComponentDisplayNamePart;

import java.util.ArrayList;
import java.util.List;

/**
 * A component's name for display, in parts: coordinate values (with their field) and labels
 * between them (without a field).
 */
public class ComponentDisplayName {

    public final List<ComponentDisplayNamePart> parts = new ArrayList<>();
}
