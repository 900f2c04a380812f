package com.telralix.nexus.api.repository.v3.impl.rest;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Reads the body of an answer and hands it to {@link #handle}; an answer of 300 or above raises
 * NxrmResponseException with the body, except a 404 when the handler was made to take it.
 */
public abstract class NxrmResponseHandler<T>
  implements ResponseHandler<T>
{
  private final boolean handleNotFound;

  protected NxrmResponseHandler() {
    this(false);
  }

  protected NxrmResponseHandler(final boolean handleNotFound) {
    this.handleNotFound = handleNotFound;
  }

  @Override
  public T handleResponse(final HttpResponse response) throws IOException {
    String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
    StatusLine statusLine = response.getStatusLine();
    int status = statusLine.getStatusCode();
    if (status >= 300 && !(handleNotFound && status == 404)) {
      throw new NxrmResponseException(status, statusLine.getReasonPhrase(), body);
    }
    return handle(body, statusLine);
  }

  protected abstract T handle(String responseBody, StatusLine statusLine) throws IOException;
}
