/*
 * An immutable, serializable record of one policy alert, built by PolicyEvaluator from each alert
 * in an evaluation result.
 */
package com.telralix.nexus.api.iq;

import java.io.Serializable;
import java.util.List;

/**
 * A policy that a component violates: the policy, its threat level and the component's display
 * name.
 */
public class PolicyAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String policyId;

    private final String policyName;

    /**
     * Stored as an int exactly as passed; no range is checked here.
     */
    private final int threatLevel;

    private final List<ComponentDisplayNamePart> componentDisplayName;

    public PolicyAlert(final String policyId, final String policyName, final int threatLevel,
                       final List<ComponentDisplayNamePart> componentDisplayName)
    {
        this.policyId = policyId;
        this.policyName = policyName;
        this.threatLevel = threatLevel;
        // The list reference is kept, not copied, so later changes to the caller's list show
        // through the getter.
        this.componentDisplayName = componentDisplayName;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public int getThreatLevel() {
        return threatLevel;
    }

    public List<ComponentDisplayNamePart> getComponentDisplayName() {
        return componentDisplayName;
    }
}
