/*
 * An immutable, serializable holder of one evaluation's summary counts and alert list, each stored
 * exactly as passed to the constructor, with no checks or derived values.
 */
package com.telralix.nexus.api.iq;

import java.io.Serializable;
import java.util.List;

/**
 * Counts of affected components and policy violations by threat (critical, severe, moderate), and
 * the alerts behind them.
 */
public class PolicyEvaluationResult implements Serializable {

    /**
     * Fixed so that Java serialization does not derive the id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private final int affectedComponentCount;

    /**
     * This field and the two below count components by threat; the next three count policy
     * violations.
     */
    private final int criticalComponentCount;

    private final int severeComponentCount;

    private final int moderateComponentCount;

    private final int criticalPolicyViolationCount;

    private final int severePolicyViolationCount;

    private final int moderatePolicyViolationCount;

    /**
     * Carried as given; nothing here relates it to the other counts.
     */
    private final int legacyViolationCount;

    /**
     * Set independently of the other counts; no sum is checked.
     */
    private final int totalComponentCount;

    private final List<PolicyAlert> policyAlerts;

    /**
     * Ten positional arguments in field order; nine are ints, so swapping two still compiles and
     * silently mislabels the counts.
     */
    public PolicyEvaluationResult(int affectedComponentCount,
                                  int criticalComponentCount,
                                  int severeComponentCount,
                                  int moderateComponentCount,
                                  int criticalPolicyViolationCount,
                                  int severePolicyViolationCount,
                                  int moderatePolicyViolationCount,
                                  int legacyViolationCount,
                                  int totalComponentCount,
                                  List<PolicyAlert> policyAlerts)
    {
        this.affectedComponentCount = affectedComponentCount;
        this.criticalComponentCount = criticalComponentCount;
        this.severeComponentCount = severeComponentCount;
        this.moderateComponentCount = moderateComponentCount;
        this.criticalPolicyViolationCount = criticalPolicyViolationCount;
        this.severePolicyViolationCount = severePolicyViolationCount;
        this.moderatePolicyViolationCount = moderatePolicyViolationCount;
        this.legacyViolationCount = legacyViolationCount;
        this.totalComponentCount = totalComponentCount;
        // The alert list reference is stored, not copied.
        this.policyAlerts = policyAlerts;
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

    /**
     * Returns the stored list itself, so callers can change the contents this object exposes.
     */
    public List<PolicyAlert> getPolicyAlerts() {
        return policyAlerts;
    }
}
