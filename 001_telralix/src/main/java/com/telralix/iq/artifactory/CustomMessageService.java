/*
 * Fetches the firewall custom message from IQ Server over HTTP and caches it for readers on other
 * threads; update performs the request, and getCustomMessage returns the last value fetched, null
 * before the first successful update.
 */
package com.telralix.iq.artifactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.UrlUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the custom message that IQ Server's administrators set for the firewall (shown to users
 * whose downloads it stops), fetched anew on every update.
 */
public class CustomMessageService {

    private final HttpClientUtils.Configuration configuration;

    /**
     * Volatile so that a value written by the updating thread is seen by threads that read it.
     */
    private volatile String customMessage;

    public CustomMessageService(final HttpClientUtils.Configuration configuration) {
        this.configuration = configuration;
    }

    public void update() {
        try (CloseableHttpClient client = configuration.createClientBuilder().build();
             CloseableHttpResponse response = client.execute(new HttpGet(
                 UrlUtils.appendUrlPaths(configuration.getServerUrl(), "rest", "config", "customMessage")))) {
            // The body is read before the status check so that an error response's text goes into
            // the exception.
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), body);
            }
            // The field changes only here; on any failure the previous message stays, and a body
            // without a "message" key stores null.
            customMessage = (String) new ObjectMapper().readValue(body, Map.class).get("message");
        }
        catch (IOException e) {
            throw new UncheckedIOException("Could not get the custom message from IQ Server", e);
        }
    }

    public String getCustomMessage() {
        return customMessage;
    }
}
