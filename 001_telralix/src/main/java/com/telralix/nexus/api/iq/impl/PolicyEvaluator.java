/*
 * Runs a policy evaluation through the REST client, rejects a failed status, looks up the scan's
 * report link through the report client factory, and converts the server's result into an
 * ApplicationPolicyEvaluation, optionally saved as indented JSON. Every I/O failure, and a failed
 * evaluation, surfaces as an IqClientException with the application id in the message.
 */
package com.telralix.nexus.api.iq.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.ClientScanType;
import com.telralix.nexus.api.exception.IqClientException;
import com.telralix.nexus.api.iq.ApplicationPolicyEvaluation;
import com.telralix.nexus.api.iq.PolicyAlert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has IQ Server evaluate a scan and turns its answer into an {@link ApplicationPolicyEvaluation},
 * written to the result file when one is given; reads report links.
 */
public class PolicyEvaluator {

    private final RestClientFactory.RestClient restClient;

    private final ReportClientFactory reportClientFactory;

    public PolicyEvaluator(final RestClientFactory.RestClient restClient,
                           final ReportClientFactory reportClientFactory)
    {
        this.restClient = restClient;
        this.reportClientFactory = reportClientFactory;
    }

    public ApplicationPolicyEvaluation evaluateApplication(final ClientScanResult clientScanResult,
                                                           final String applicationId,
                                                           final ClientScanType scanType,
                                                           final String stageId,
                                                           final File resultFile) throws IqClientException
    {
        PolicyEvaluationPollingResult polled;
        try {
            // An IOException from the request is wrapped with the application id and the cause's
            // message.
            polled = restClient.evaluatePolicy(applicationId, stageId, clientScanResult, scanType);
        }
        catch (IOException e) {
            throw new IqClientException("Could not evaluate application " + applicationId + ": " + e.getMessage(), e);
        }
        // The constant comes first, so a null status counts as not failed instead of throwing.
        if (PolicyEvaluationPollingResult.FAILED.equals(polled.getStatus())) {
            throw new IqClientException("Evaluation of application " + applicationId + " failed: "
                + polled.getErrorMessage());
        }
        PolicyEvaluationResult result = polled.getPolicyEvaluationResult();
        // The report link is fetched before the file is written, so a link failure leaves no
        // result file.
        ApplicationPolicyEvaluation evaluation =
            toApplicationPolicyEvaluation(result, getReportLink(applicationId, result.getScanId()));
        if (resultFile != null) {
            try {
                // Jackson writes the whole evaluation to the file, replacing any earlier contents.
                new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(resultFile, evaluation);
            }
            catch (IOException e) {
                throw new IqClientException("Could not write the evaluation result to " + resultFile, e);
            }
        }
        return evaluation;
    }

    /**
     * Asks the factory for the report of that scan and returns its URL; an IOException is wrapped
     * with both ids and the cause's message.
     */
    public String getReportLink(final String applicationId, final String scanId) throws IqClientException {
        try {
            return reportClientFactory.get(applicationId, scanId).getReportUrl();
        }
        catch (IOException e) {
            throw new IqClientException("Could not get the report link of scan " + scanId + " of application "
                + applicationId + ": " + e.getMessage(), e);
        }
    }

    private static ApplicationPolicyEvaluation toApplicationPolicyEvaluation(final PolicyEvaluationResult result,
                                                                             final String reportUrl)
    {
        List<PolicyAlert> alerts = new ArrayList<>();
        // Each server alert becomes one PolicyAlert in the same order, with its component
        // identifier turned into display-name parts; no alerts give an empty list.
        for (PolicyEvaluationResult.Alert alert : result.getAlerts()) {
            alerts.add(new PolicyAlert(alert.getPolicyId(), alert.getPolicyName(), alert.getThreatLevel(),
                ComponentDisplayNameUtil.fromIdentifier(alert.getComponentIdentifier()).parts));
        }
        // The counts pass through unchanged in the order the constructor expects, followed by the
        // alerts and the report URL.
        return new ApplicationPolicyEvaluation(
            result.getAffectedComponentCount(),
            result.getCriticalComponentCount(),
            result.getSevereComponentCount(),
            result.getModerateComponentCount(),
            result.getCriticalPolicyViolationCount(),
            result.getSeverePolicyViolationCount(),
            result.getModeratePolicyViolationCount(),
            result.getLegacyViolationCount(),
            result.getTotalComponentCount(),
            alerts,
            reportUrl);
    }
}
