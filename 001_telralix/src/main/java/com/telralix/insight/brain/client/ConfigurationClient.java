package com.telralix.insight.brain.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.clm.dto.model.ProprietaryConfig;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.clm.dto.model.organization.OrganizationSummaryList;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.insight.client.utils.HttpClientUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.eclipse.aether.util.version.GenericVersionScheme;
import org.eclipse.aether.version.InvalidVersionSpecificationException;
import org.eclipse.aether.version.Version;

/**
 * Reads and changes IQ Server's configuration: applications, organizations, licensed stages,
 * proprietary settings and the server version.
 */
public class ConfigurationClient {

    /**
     * The context a client runs in; the licensed stages differ between them.
     */
    public enum Context {
        CI,
        CLI
    }

    private final IqRequests requests;

    public ConfigurationClient(final HttpClientUtils.Configuration configuration) {
        this.requests = new IqRequests(configuration);
    }

    public ApplicationSummaryList getApplicationsForApplicationEvaluation() throws IOException {
        return getApplicationsForApplicationEvaluation(null);
    }

    /**
     * The applications of one organization, or all of them when the organization id is null.
     */
    public ApplicationSummaryList getApplicationsForApplicationEvaluation(final String organizationId)
        throws IOException
    {
        return requests.execute(new HttpGet(requests.uri(new String[] {"rest", "config", "applications"},
            "organizationId", organizationId)), ApplicationSummaryList.class);
    }

    public OrganizationSummaryList getOrganizationsForApplicationEvaluation() throws IOException {
        return requests.execute(new HttpGet(requests.uri(new String[] {"rest", "config", "organizations"})),
            OrganizationSummaryList.class);
    }

    /**
     * True when the application exists; otherwise IQ Server creates it in the given organization
     * (the root organization when null) and the answer is false.
     */
    public boolean verifyOrCreateApplication(final String applicationPublicId, final String organizationId)
        throws IOException
    {
        return requests.<Boolean>execute(new HttpPost(requests.uri(
            new String[] {"rest", "config", "applications", applicationPublicId, "verifyOrCreate"},
            "organizationId", organizationId)), Boolean.class);
    }

    /**
     * Fails with an IOException (caused by UnsupportedServerVersionException) when the server's
     * version is below the minimal one.
     */
    public void validateServerVersion(final String minimalServerVersion) throws IOException {
        Map<String, String> answer = requests.execute(new HttpGet(requests.uri(new String[] {"rest", "product", "version"})),
            new TypeReference<Map<String, String>>() { }.getType());
        String serverVersion = answer.get("version");
        try {
            GenericVersionScheme scheme = new GenericVersionScheme();
            Version minimal = scheme.parseVersion(minimalServerVersion);
            if (serverVersion == null || minimal.compareTo(scheme.parseVersion(serverVersion)) > 0) {
                UnsupportedServerVersionException e =
                    new UnsupportedServerVersionException(serverVersion, minimalServerVersion);
                throw new IOException(e.getMessage(), e);
            }
        }
        catch (InvalidVersionSpecificationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public List<Stage> getLicensedStages(final Context context) throws IOException {
        return requests.execute(new HttpGet(requests.uri(new String[] {"rest", "config", "stages"},
            "context", context.name())), new TypeReference<List<Stage>>() { }.getType());
    }

    public ProprietaryConfig getProprietaryConfigForApplicationEvaluation(final String applicationPublicId)
        throws IOException
    {
        return requests.execute(new HttpGet(requests.uri(
            new String[] {"rest", "config", "proprietary", "application", applicationPublicId})),
            ProprietaryConfig.class);
    }
}
