package com.telralix.insight.brain.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.UrlUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Reads the report of one evaluation (an application's scan) from IQ Server.
 */
public class ReportClient {

    private final HttpClientUtils.Configuration configuration;

    private final IqRequests requests;

    private final String applicationId;

    private final String scanId;

    public ReportClient(final HttpClientUtils.Configuration configuration, final String applicationId,
                        final String scanId)
    {
        this.configuration = configuration;
        this.requests = new IqRequests(configuration);
        this.applicationId = applicationId;
        this.scanId = scanId;
    }

    /**
     * The absolute URL of the report; an unknown application or scan fails with status 404.
     */
    public String getReportUrl() throws IOException {
        Map<String, String> answer = requests.execute(new HttpGet(requests.uri(
            new String[] {"rest", "report", applicationId, scanId})),
            new TypeReference<Map<String, String>>() { }.getType());
        return UrlUtils.appendUrlPaths(configuration.getServerUrl(), answer.get("reportHtmlUrl"));
    }
}
