/*
 * Turns an HTTP answer into a Repositories object parsed from its XML body, or into an
 * HttpResponseException that carries the status, the reason and the body.
 */
package com.telralix.nexus.api.repository.v2.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.telralix.nexus.api.repository.v2.Repositories;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Maps the server's XML repository list; an answer of 300 or above raises HttpResponseException.
 */
public class DefaultResponseHandler implements ResponseHandler<Repositories> {

    /**
     * Built once and shared by all handlers; unknown XML elements are skipped instead of failing
     * the parse.
     */
    private static final XmlMapper XML_MAPPER = XmlMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    @Override
    public Repositories handleResponse(final HttpResponse response) throws IOException {
        // Read before the status check so that the error message can include it; a missing entity
        // counts as an empty body.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        // Redirects (3xx) fail as well, not only 4xx and 5xx.
        if (status >= 300) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase() + " " + body);
        }
        return XML_MAPPER.readValue(body, Repositories.class);
    }
}
