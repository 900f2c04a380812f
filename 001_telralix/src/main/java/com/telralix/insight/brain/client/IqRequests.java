package com.telralix.insight.brain.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.UrlUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * JSON requests to IQ Server over a client built from the connection configuration. An answer of
 * 300 or above raises HttpResponseException with its status, reason and body.
 */
final class IqRequests {

    static final ObjectMapper MAPPER = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final HttpClientUtils.Configuration configuration;

    IqRequests(final HttpClientUtils.Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The server URL with the given path segments; query parameters come in name, value pairs
     * and are left out where the value is null.
     */
    URI uri(final String[] path, final String... query) throws IOException {
        try {
            URIBuilder builder = new URIBuilder(UrlUtils.appendUrlPaths(configuration.getServerUrl(), path));
            for (int i = 0; i + 1 < query.length; i += 2) {
                if (query[i + 1] != null) {
                    builder.addParameter(query[i], query[i + 1]);
                }
            }
            return builder.build();
        }
        catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    static <R extends HttpEntityEnclosingRequestBase> R withJson(final R request, final Object body)
        throws IOException
    {
        request.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * Sends the request and maps the JSON answer to the given type, or ignores it when the type is
     * null.
     */
    <T> T execute(final HttpUriRequest request, final Type type) throws IOException {
        try (CloseableHttpClient client = configuration.createClientBuilder().build();
             CloseableHttpResponse response = client.execute(request)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                throw new HttpResponseException(status,
                    response.getStatusLine().getReasonPhrase() + (body.isEmpty() ? "" : ": " + body));
            }
            return type == null ? null : MAPPER.readValue(body, MAPPER.getTypeFactory().constructType(type));
        }
    }
}
