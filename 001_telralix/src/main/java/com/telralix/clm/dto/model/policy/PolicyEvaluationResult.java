/*
 * Carries the counts and alerts of one evaluated scan. RestClient returns it inside a polling
 * result from evaluatePolicy and directly from importReachabilityAnalysis, mapped from IQ Server's
 * JSON. Every count is a plain int, so a count missing from the answer reads as 0 rather than
 * failing.
 */
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * IQ Server's result of evaluating one scan against an application's policies.
 */
public class PolicyEvaluationResult {

    /**
     * The scan this result belongs to; the signature and reachability requests in RestClient take
     * a scan id in their paths.
     */
    private String scanId;

    private int affectedComponentCount;

    private int criticalComponentCount;

    private int severeComponentCount;

    private int moderateComponentCount;

    private int criticalPolicyViolationCount;

    private int severePolicyViolationCount;

    private int moderatePolicyViolationCount;

    private int legacyViolationCount;

    private int totalComponentCount;

    /**
     * Starts as an empty list, so an answer without an alerts field gives an empty list instead of
     * null.
     */
    private List<Alert> alerts = new ArrayList<>();

    /**
     * A policy that a component violates, with the policy's threat level.
     */
    public static class Alert {

        private String policyId;

        private String policyName;

        private int threatLevel;

        private ComponentIdentifier componentIdentifier;

        public String getPolicyId() {
            return policyId;
        }

        public String getPolicyName() {
            return policyName;
        }

        public int getThreatLevel() {
            return threatLevel;
        }

        public ComponentIdentifier getComponentIdentifier() {
            return componentIdentifier;
        }
    }

    public String getScanId() {
        return scanId;
    }

    public int getAffectedComponentCount() {
        return affectedComponentCount;
    }

    public int getCriticalComponentCount() {
        return criticalComponentCount;
    }

    public int getSevereComponentCount() {
        return severeComponentCount;
    }

    public int getModerateComponentCount() {
        return moderateComponentCount;
    }

    public int getCriticalPolicyViolationCount() {
        return criticalPolicyViolationCount;
    }

    public int getSeverePolicyViolationCount() {
        return severePolicyViolationCount;
    }

    public int getModeratePolicyViolationCount() {
        return moderatePolicyViolationCount;
    }

    public int getLegacyViolationCount() {
        return legacyViolationCount;
    }

    public int getTotalComponentCount() {
        return totalComponentCount;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
