/*
 * Exercises the configuration calls of IqClient and InternalIqClient against a local IqServer
 * started by IqServerStandIn. Every test gets a newly started server, so applications created and
 * source-control records written in one test do not leak into another. Each test builds its
 * clients through the builders with config(...). It then asserts on the listed applications and
 * organizations, licensed stages and features, proprietary config and version checks. Failures are
 * expected as IqClientException, with the server's reason carried in the cause.
 */
package com.telralix.nexus.api.iq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.nexus.api.exception.IqClientException;
import com.telralix.nexus.api.iq.internal.InternalIqClient;
import com.telralix.nexus.api.iq.internal.InternalIqClientBuilder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IqClientConfigurationTest extends IqServerStandIn {

    /**
     * Builds a new public client on each call, so one test can call it several times against the
     * same running server.
     */
    private IqClient client() {
        return IqClientBuilder.create().withServerConfig(config("admin123")).build();
    }

    /**
     * The internal client also takes a Context, which lets the tests compare the CI and CLI
     * results of the same call.
     */
    private InternalIqClient internalClient(Context context) {
        return InternalIqClientBuilder.create().withServerConfig(config("admin123")).withContext(context).build();
    }

    private static List<String> publicIds(List<ApplicationSummary> applications) {
        return applications.stream().map(ApplicationSummary::getPublicId).collect(Collectors.toList());
    }

    @Test
    void listsApplicationsAndOrganizations() throws Exception {
        IqClient client = client();
        // With no organization argument the list spans every organization, in the order the test
        // expects: webapp, then billing.
        assertEquals(List.of("webapp", "billing"), publicIds(client.getApplicationsForApplicationEvaluation()));
        List<ApplicationSummary> engineering = client.getApplicationsForApplicationEvaluation("org-engineering");
        assertEquals(List.of("webapp"), publicIds(engineering));
        assertEquals("Web App", engineering.get(0).getName());
        assertEquals("8a1c0a7e", engineering.get(0).getId());
        assertEquals(List.of("Root Organization", "Engineering"), client.getOrganizationsForApplicationEvaluation()
            .stream().map(OrganizationSummary::getName).collect(Collectors.toList()));
    }

    @Test
    void verifiesOrCreatesApplications() throws Exception {
        IqClient client = client();
        // The boolean reports whether the application already existed. It is true for webapp and
        // false on the first call for new-app, which creates it. The repeated call then returns
        // true.
        assertTrue(client.verifyOrCreateApplication("webapp"));
        assertFalse(client.verifyOrCreateApplication("new-app", "org-engineering"));
        assertTrue(client.verifyOrCreateApplication("new-app", "org-engineering"));
        assertEquals(List.of("webapp", "new-app"), publicIds(client.getApplicationsForApplicationEvaluation("org-engineering")));
        // Without an organization the new application is expected under the root organization,
        // which is why it appears next to billing under ROOT_ORGANIZATION_ID.
        assertFalse(client.verifyOrCreateApplication("rooted"));
        assertEquals(List.of("billing", "rooted"),
            publicIds(client.getApplicationsForApplicationEvaluation("ROOT_ORGANIZATION_ID")));
    }

    @Test
    void validatesTheServerVersion() throws Exception {
        // The server accepts 1.100.0 and 1.170.0 as minimums, while 1.171.0 fails with a cause
        // message that reports 1.170.0 as not supported.
        client().validateServerVersion("1.100.0");
        client().validateServerVersion("1.170.0");
        IqClientException tooOld = assertThrows(IqClientException.class, () -> client().validateServerVersion("1.171.0"));
        assertTrue(tooOld.getCause().getMessage().contains("1.170.0 is not supported"), tooOld.getCause().getMessage());
    }

    @Test
    void readsStagesFeaturesAndProprietaryConfig() throws Exception {
        assertEquals(List.of("build", "stage-release", "release"), client().getLicensedStages(Context.CI).stream()
            .map(Stage::getStageTypeId).collect(Collectors.toList()));
        // Under the CLI context the stage list differs from the CI one, and its first stage is
        // expected to be named Develop.
        List<Stage> cli = internalClient(Context.CLI).getLicensedStages(Context.CLI);
        assertEquals("Develop", cli.get(0).getStageName());

        InternalIqClient client = internalClient(Context.CI);
        assertEquals(Set.of("scan", "reachability", "firewall"), client.getLicensedFeatures());
        ProprietaryConfig config = client.getProprietaryConfigForApplicationEvaluation("webapp");
        assertEquals(List.of("com.acme"), config.getPackages());
        assertEquals(List.of(".*-internal"), config.getRegexes());
        // An application with no proprietary packages yields an empty list rather than null.
        assertEquals(List.of(), client.getProprietaryConfigForApplicationEvaluation("billing").getPackages());
    }

    @Test
    void sourceControlRecordsReachTheServer() throws Exception {
        // The three-argument form stores a path alongside the URL. The raw JSON is read back
        // through get() to check what actually reached the server.
        internalClient(Context.CI).addOrUpdateSourceControl("webapp", "https://git.example.com/web.git", "main/web");
        assertEquals("{\"repositoryUrl\":\"https://git.example.com/web.git\",\"path\":\"main/web\"}",
            get("rest/sourceControl/application/webapp"));
        // A second call for the same application overwrites the stored record, this time without a
        // path.
        internalClient(Context.CLI).addOrUpdateSourceControl("webapp", "https://git.example.com/other.git");
        assertTrue(get("rest/sourceControl/application/webapp").contains("other.git"));
    }

    @Test
    void failuresSayWhy() {
        IqClientException unknown = assertThrows(IqClientException.class,
            () -> client().getApplicationsForApplicationEvaluation("no-such-org"));
        assertTrue(unknown.getCause().getMessage().contains("Organization 'no-such-org' not found"));
        assertThrows(IqClientException.class, () -> client().verifyOrCreateApplication("x", "no-such-org"));

        // A wrong password makes the server answer 401, which arrives as the HttpResponseException
        // cause.
        IqClient wrongPassword = IqClientBuilder.create().withServerConfig(config("wrong")).build();
        IqClientException denied = assertThrows(IqClientException.class,
            wrongPassword::getOrganizationsForApplicationEvaluation);
        assertEquals(401, ((org.apache.http.client.HttpResponseException) denied.getCause()).getStatusCode());

        // Building with no server config does not fail at build time. The error appears on the
        // first call, with its own message and no server cause.
        IqClientException notConfigured = assertThrows(IqClientException.class,
            () -> IqClientBuilder.create().build().getLicensedStages(Context.CI));
        assertEquals("IQ Server was not configured by builder", notConfigured.getMessage());
    }
}
