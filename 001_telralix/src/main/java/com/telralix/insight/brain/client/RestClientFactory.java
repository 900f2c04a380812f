/*
 * Builds RestClient instances that each hold an IqRequests over the given configuration, a CI or
 * CLI context and an optional logger. The CLI factory passes no logger, so every log call in the
 * client is guarded. Each request opens and closes its own HTTP client, and any status of 300 or
 * above surfaces as an HttpResponseException. The main path is evaluatePolicy: it uploads the scan
 * file, reads a status URL from the answer, then polls that URL until the status leaves PENDING or
 * five minutes pass.
 */
package com.telralix.insight.brain.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.ClientScanType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.slf4j.Logger;

/**
 * Creates REST clients for IQ Server, one per context.
 */
public class RestClientFactory {

    /**
     * Keeps the caller's logger, so progress while polling is logged at debug level.
     */
    public RestClient newRestCIClient(final HttpClientUtils.Configuration configuration, final Logger log) {
        return new RestClient(configuration, ConfigurationClient.Context.CI, log);
    }

    /**
     * No logger here; evaluatePolicy checks for null before it logs.
     */
    public RestClient newRestCLIClient(final HttpClientUtils.Configuration configuration) {
        return new RestClient(configuration, ConfigurationClient.Context.CLI, null);
    }

    /**
     * Licensed features, source-control records, policy evaluation of scan files, vulnerable
     * signatures and reachability analyses. Evaluations name the client's context.
     */
    public static class RestClient {

        /**
         * How long a submitted evaluation is polled for before the client gives up.
         */
        private static final long EVALUATION_TIMEOUT_MILLIS = 5 * 60 * 1000L;

        private final IqRequests requests;

        private final ConfigurationClient.Context context;

        private final Logger log;

        /**
         * Package-private, so code outside this package gets clients only from the factory
         * methods.
         */
        RestClient(final HttpClientUtils.Configuration configuration, final ConfigurationClient.Context context,
                   final Logger log)
        {
            this.requests = new IqRequests(configuration);
            this.context = context;
            this.log = log;
        }

        /**
         * The answer is mapped to a set, so duplicate feature names collapse into one.
         */
        public Set<String> getLicensedFeatures() throws IOException {
            return requests.execute(new HttpGet(requests.uri(new String[] {"rest", "product", "features"})),
                new TypeReference<Set<String>>() { }.getType());
        }

        public void addOrUpdateSourceControlRecord(final String applicationPublicId, final String repositoryUrl,
                                                   final String repositoryPath) throws IOException
        {
            Map<String, String> record = new LinkedHashMap<>();
            record.put("repositoryUrl", repositoryUrl);
            record.put("path", repositoryPath);
            // A null type discards the answer body; only the status matters, and 300 or above
            // throws.
            requests.execute(IqRequests.withJson(new HttpPost(requests.uri(
                new String[] {"rest", "sourceControl", "application", applicationPublicId})), record), null);
        }

        /**
         * Uploads the scan file for evaluation at the stage, then polls its status until IQ Server
         * has a result (or an error) for it.
         */
        public PolicyEvaluationPollingResult evaluatePolicy(final String applicationPublicId, final String stageId,
                                                            final ClientScanResult clientScanResult,
                                                            final ClientScanType scanType) throws IOException
        {
            // IqRequests.uri leaves out a null stageId, while scanType, context and thirdParty are
            // always sent; thirdParty is the text true or false.
            HttpPost submit = new HttpPost(requests.uri(
                new String[] {"rest", "integration", "applications", applicationPublicId, "evaluation"},
                "stageId", stageId, "scanType", scanType.name(), "context", context.name(),
                "thirdParty", Boolean.toString(clientScanResult.hasThirdPartyScanContent())));
            submit.setEntity(new FileEntity(clientScanResult.getScanFile(), ContentType.APPLICATION_JSON));
            Map<String, String> submitted = requests.execute(submit, new TypeReference<Map<String, String>>() { }.getType());
            // The returned statusUrl is appended to the configured server URL, so a status path
            // relative to that URL resolves against it.
            URI statusUri = requests.uri(new String[] {submitted.get("statusUrl")});

            // The deadline is fixed before the first poll and checked only after a poll, so a
            // result that arrives just past the deadline is still returned, not thrown away.
            long deadline = System.currentTimeMillis() + EVALUATION_TIMEOUT_MILLIS;
            while (true) {
                PolicyEvaluationPollingResult result =
                    requests.execute(new HttpGet(statusUri), PolicyEvaluationPollingResult.class);
                // Any status other than PENDING ends the loop, including FAILED or a null status,
                // so callers must inspect getStatus and getErrorMessage themselves.
                if (!PolicyEvaluationPollingResult.PENDING.equals(result.getStatus())) {
                    return result;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("IQ Server did not finish the evaluation of application "
                        + applicationPublicId + " in time");
                }
                if (log != null) {
                    log.debug("Waiting for the evaluation of application {}", applicationPublicId);
                }
                try {
                    // With 200 ms between polls, the five-minute limit allows at most about 1500
                    // polls (300000 / 200).
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag before converting it to an IOException, so
                    // callers further up still see the thread as interrupted.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for the evaluation");
                }
            }
        }

        public ComponentWithSignaturesList getVulnerableComponentsWithSignatures(final String applicationPublicId,
                                                                                 final String scanId)
            throws IOException
        {
            return requests.execute(new HttpGet(requests.uri(
                new String[] {"rest", "signatures", "application", applicationPublicId, scanId})),
                ComponentWithSignaturesList.class);
        }

        public PolicyEvaluationResult importReachabilityAnalysis(final String applicationPublicId, final String scanId,
                                                                 final VulnerabilitySignatureAnalysisDTO analysis)
            throws IOException
        {
            return requests.execute(IqRequests.withJson(new HttpPost(requests.uri(
                new String[] {"rest", "reachability", "application", applicationPublicId, scanId})), analysis),
                PolicyEvaluationResult.class);
        }
    }
}
