/*
 * Drives scanning and policy evaluation through InternalIqClient and IqClient against a per-test
 * IqServer. Before each test, files() lays out a small application tree and a module index XML in
 * a JUnit temp directory. scan() fingerprints that tree using webapp's proprietary config. The
 * tests then feed the resulting ScanResult into evaluateApplication, evaluatePolicy, the signature
 * lookup and the reachability import. Assertions cover the JSON layout of the scan file, violation
 * counts, report links and the written result file, and check that every failure arrives as
 * IqClientException.
 */
package com.telralix.nexus.api.iq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.ClientScanType;
import com.telralix.nexus.api.exception.IqClientException;
import com.telralix.nexus.api.iq.internal.InternalIqClient;
import com.telralix.nexus.api.iq.internal.InternalIqClientBuilder;
import com.telralix.nexus.api.iq.scan.ScanResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IqClientEvaluationTest extends IqServerStandIn {

    /**
     * JUnit injects a new temporary directory for each test, so fixture files and result files
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    private InternalIqClient client;

    private File app;

    private File moduleIndex;

    /**
     * Runs before every test and rebuilds the client and all fixture files. These are two jars
     * under app/lib, a readme, and module.xml declaring two maven dependencies, one of them in the
     * com.acme group that webapp's proprietary config names.
     */
    @BeforeEach
    void files() throws Exception {
        client = InternalIqClientBuilder.create().withServerConfig(config("admin123")).build();
        Path lib = Files.createDirectories(dir.resolve("app/lib"));
        Files.writeString(lib.resolve("log4j.jar"), "log4j-core-2.14.1");
        Files.writeString(lib.resolve("other.jar"), "other");
        Files.writeString(dir.resolve("app/readme.txt"), "hello");
        app = dir.resolve("app").toFile();
        moduleIndex = Files.writeString(dir.resolve("module.xml"), "<module><id>web</id><dependencies>"
            + "<dependency><format>maven</format><coordinates><groupId>commons-collections</groupId>"
            + "<artifactId>commons-collections</artifactId><version>3.2.1</version></coordinates></dependency>"
            + "<dependency><format>maven</format><coordinates><groupId>com.acme</groupId>"
            + "<artifactId>acme-internal</artifactId><version>1.0</version></coordinates></dependency>"
            + "</dependencies></module>").toFile();
    }

    /**
     * Scans with webapp's proprietary config fetched from the server, empty properties, the app
     * directory as the only target and module.xml as the module index. The temp directory is the
     * last argument, and file paths in the scan are made relative to it.
     */
    private ScanResult scan() throws IqClientException {
        return client.scan("webapp", client.getProprietaryConfigForApplicationEvaluation("webapp"), new Properties(),
            List.of(app), List.of(moduleIndex), dir.toFile());
    }

    @Test
    void scanFingerprintsTargetsAndKeepsModulesAndSettings() throws Exception {
        ScanResult result = scan();
        JsonNode scan = new ObjectMapper().readTree(result.getScanFile());
        // Every file under the target is listed, subdirectories included, with paths relative to
        // the temp directory in the asserted order.
        assertEquals(List.of("app/lib/log4j.jar", "app/lib/other.jar", "app/readme.txt"),
            scan.get("files").findValuesAsText("path"));
        assertEquals("75fa4b1a9b1347f2719a63bb37826ae6fe5fed67", scan.get("files").get(0).get("sha1").asText());
        assertEquals("com.acme", scan.get("properties").get("proprietary.packages").asText());
        assertEquals("web", scan.get("modules").get(0).get("id").asText());
        // With the module index supplied, the scan carries third-party content. The second scan
        // gets no module indexes and is expected not to.
        assertTrue(result.getScan().hasThirdPartyScanContent());

        Properties settings = new Properties();
        settings.setProperty("proprietary.packages", "org.own");
        // This overload also takes environment variables and licensed features. The explicit
        // settings win over the proprietary config, so proprietary.packages comes out as org.own
        // instead of com.acme.
        ScanResult plain = client.scan("webapp", new ProprietaryConfig(List.of("com.acme"), List.of()), settings,
            List.of(app), List.of(), null, Map.of("CI", "true"), Set.of("scan"));
        JsonNode plainScan = new ObjectMapper().readTree(plain.getScanFile());
        assertFalse(plain.getScan().hasThirdPartyScanContent());
        assertEquals("org.own", plainScan.get("properties").get("proprietary.packages").asText());
        assertEquals("true", plainScan.get("environment").get("CI").asText());
        // With a null last argument, file paths stay absolute, so the first path starts with the
        // app directory's absolute path.
        assertTrue(plainScan.get("files").get(0).get("path").asText().startsWith(app.getAbsolutePath()));
    }

    @Test
    void evaluationCountsViolationsAndWritesTheResultFile() throws Exception {
        ScanResult scan = scan();
        File resultFile = dir.resolve("result.json").toFile();
        // Passing a result file makes the client also write the evaluation there as JSON, which is
        // read back below.
        ApplicationPolicyEvaluation evaluation = client.evaluateApplication("webapp", "build", scan, null, resultFile);
        // The expected counts follow the server's data for webapp at the build stage: two affected
        // and critical components, one legacy violation, and five components in total once the
        // module dependencies are counted.
        assertEquals(2, evaluation.getAffectedComponentCount());
        assertEquals(2, evaluation.getCriticalComponentCount());
        assertEquals(2, evaluation.getCriticalPolicyViolationCount());
        assertEquals(0, evaluation.getSeverePolicyViolationCount());
        assertEquals(1, evaluation.getLegacyViolationCount());
        assertEquals(5, evaluation.getTotalComponentCount());
        assertEquals(List.of("Security-Critical", "Security-High"), evaluation.getPolicyAlerts().stream()
            .map(PolicyAlert::getPolicyName).collect(Collectors.toList()));
        // The component display name is a list of parts, and part 2 is expected to be log4j-core
        // for the first alert.
        assertEquals("log4j-core", evaluation.getPolicyAlerts().get(0).getComponentDisplayName().get(2).value);
        assertTrue(evaluation.getApplicationCompositionReportUrl()
            .startsWith(address + "ui/links/application/webapp/report/"));
        JsonNode written = new ObjectMapper().readTree(resultFile);
        assertEquals(2, written.get("criticalComponentCount").asInt());
        assertEquals(evaluation.getApplicationCompositionReportUrl(), written.get("applicationCompositionReportUrl").asText());

        // The shorter overload reuses the same scan to evaluate billing at the release stage, and
        // writes no result file.
        assertEquals(2, client.evaluateApplication("billing", "release", scan).getCriticalComponentCount());
    }

    @Test
    void reportLinkSignaturesAndReachability() throws Exception {
        ScanResult scan = scan();
        // evaluatePolicy takes a raw ClientScanResult built from the scan file. The scan id in its
        // polling result keys the report link, signature and reachability calls below.
        PolicyEvaluationPollingResult polled = client.evaluatePolicy("webapp", "release",
            new ClientScanResult(scan.getScanFile(), true), ClientScanType.SONATYPE);
        String scanId = polled.getPolicyEvaluationResult().getScanId();
        assertEquals(address + "ui/links/application/webapp/report/" + scanId, client.getReportLink("webapp", scanId));

        // Two vulnerable components come back. The first signature of the second component is the
        // one later reported as reachable.
        ComponentWithSignaturesList signatures = client.getVulnerableComponentsWithSignatures("webapp", scanId);
        assertEquals(2, signatures.getComponentsWithSignatures().size());
        assertEquals("75fa4b1a9b1347f2719a63bb37826ae6fe5fed67", signatures.getComponentsWithSignatures().get(0).getHash());
        String reachable = signatures.getComponentsWithSignatures().get(1).getSignatures().get(0);

        // The test expects one critical violation when one signature is reported reachable, and
        // zero when the reachable list is empty.
        PolicyEvaluationResult analysed = client.importReachabilityAnalysis("webapp", scanId,
            new VulnerabilitySignatureAnalysisDTO(List.of(reachable)));
        assertEquals(1, analysed.getCriticalPolicyViolationCount());
        assertEquals(1, analysed.getLegacyViolationCount());
        assertEquals(0, client.importReachabilityAnalysis("webapp", scanId,
            new VulnerabilitySignatureAnalysisDTO(List.of())).getCriticalPolicyViolationCount());
    }

    @Test
    void wholePipelineFromTheIqClient() throws Exception {
        // The public client scans and evaluates in one call without a module index, so the totals
        // are lower: one critical component out of three.
        IqClient iqClient = IqClientBuilder.create().withServerConfig(config("admin123")).build();
        ApplicationPolicyEvaluation evaluation =
            iqClient.evaluateApplication("webapp", new Properties(), List.of(app), dir.toFile(), "build");
        assertEquals(1, evaluation.getCriticalComponentCount());
        assertEquals(3, evaluation.getTotalComponentCount());
    }

    @Test
    void failuresAreIqClientExceptions() throws Exception {
        // The module element is never closed, so reading this module index fails and the scan must
        // throw.
        File unreadable = Files.writeString(dir.resolve("bad.xml"), "<module><dependencies>").toFile();
        assertThrows(IqClientException.class, () -> client.scan("webapp", new ProprietaryConfig(List.of(), List.of()),
            new Properties(), List.of(app), List.of(unreadable), null));
        IqClientException unknownApp = assertThrows(IqClientException.class,
            () -> client.evaluateApplication("nope", "build", scan()));
        assertTrue(unknownApp.getMessage().contains("Application 'nope' not found"), unknownApp.getMessage());
        // A scan id the server does not know yields an IqClientException whose message includes
        // the 404 status.
        IqClientException unknownScan = assertThrows(IqClientException.class, () -> client.getReportLink("webapp", "0000"));
        assertTrue(unknownScan.getMessage().contains("404"), unknownScan.getMessage());
        // Inside the lambda, scan() still uses the configured client. It is the evaluate call on
        // the client built without config that throws.
        IqClientException notConfigured = assertThrows(IqClientException.class,
            () -> InternalIqClientBuilder.create().build().evaluateApplication("webapp", "build", scan()));
        assertEquals("IQ Server was not configured by builder", notConfigured.getMessage());
    }
}
