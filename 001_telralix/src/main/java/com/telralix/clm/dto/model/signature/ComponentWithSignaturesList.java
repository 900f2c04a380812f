package com.telralix.clm.dto.model.signature;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The vulnerable components of an evaluation, each with the method signatures that make it
 * vulnerable.
 */
public class ComponentWithSignaturesList {

    private List<ComponentWithSignatures> componentsWithSignatures = new ArrayList<>();

    public List<ComponentWithSignatures> getComponentsWithSignatures() {
        return componentsWithSignatures;
    }

    /**
     * One vulnerable component and its vulnerable method signatures.
     */
    public static class ComponentWithSignatures {

        private String hash;

        private ComponentIdentifier componentIdentifier;

        private List<String> signatures = new ArrayList<>();

        public String getHash() {
            return hash;
        }

        public ComponentIdentifier getComponentIdentifier() {
            return componentIdentifier;
        }

        public List<String> getSignatures() {
            return signatures;
        }
    }
}
