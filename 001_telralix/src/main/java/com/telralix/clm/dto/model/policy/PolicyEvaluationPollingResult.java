package com.telralix.clm.dto.model.policy;

/**
 * The state of a submitted policy evaluation: PENDING until IQ Server has evaluated the scan, then
 * COMPLETED with its result or FAILED with an error message.
 */
public class PolicyEvaluationPollingResult {

    public static final String PENDING = "PENDING";

    public static final String FAILED = "FAILED";

    private String status;

    private String errorMessage;

    private PolicyEvaluationResult policyEvaluationResult;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PolicyEvaluationResult getPolicyEvaluationResult() {
        return policyEvaluationResult;
    }
}
