/*
 * Holds the result of evaluating one application against its policies: component and violation
 * counts plus policy alerts, passed to PolicyEvaluationResult, together with the URL of the
 * application's composition report. The constructor forwards its first ten arguments unchanged and
 * in order to the superclass and keeps only the URL itself.
 */
package com.telralix.nexus.api.iq;

import java.io.Serializable;
import java.util.List;

/**
 * Application compliance with respect to its organization's policies.
 */
public class ApplicationPolicyEvaluation
    extends PolicyEvaluationResult
    implements Serializable
{
  private static final long serialVersionUID = -2325945279783644170L;

  private final String applicationCompositionReportUrl;

  public ApplicationPolicyEvaluation(
      int affectedComponentCount,
      int criticalComponentCount,
      int severeComponentCount,
      int moderateComponentCount,
      int criticalPolicyViolationCount,
      int severePolicyViolationCount,
      int moderatePolicyViolationCount,
      int legacyViolationCount,
      int totalComponentCount,
      List<PolicyAlert> policyAlerts,
      String applicationCompositionReportUrl)
  {
    // The argument order must match the superclass parameter list exactly. Because the nine counts
    // are all int, swapping two of them would still compile but would attach each count to the
    // wrong label.
    super(
        affectedComponentCount,
        criticalComponentCount,
        severeComponentCount,
        moderateComponentCount,
        criticalPolicyViolationCount,
        severePolicyViolationCount,
        moderatePolicyViolationCount,
        legacyViolationCount,
        totalComponentCount,
        policyAlerts);
    this.applicationCompositionReportUrl = applicationCompositionReportUrl;
  }

  public String getApplicationCompositionReportUrl() {
    return applicationCompositionReportUrl;
  }
}
