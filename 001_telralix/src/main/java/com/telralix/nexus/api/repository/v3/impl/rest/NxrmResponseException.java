/*
 * An HTTP response exception that keeps the raw response body and can pull the repository
 * manager's message out of it when the body parses as a RestResponse.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.telralix.nexus.api.repository.v3.rest.RestResponse;

import java.util.Optional;

import org.apache.http.client.HttpResponseException;

public class NxrmResponseException
  extends HttpResponseException
{
  private static final long serialVersionUID = 9118548495994857578L;

  private final String responseBody;

  public NxrmResponseException(final int statusCode, final String reasonPhrase, final String responseBody) {
    super(statusCode, reasonPhrase);
    this.responseBody = responseBody;
  }

  /**
   * Empty when the exception was built with a null body.
   */
  public Optional<String> getResponseBody() {
    return Optional.ofNullable(responseBody);
  }

  /**
   * A missing body, a body that fails to parse, or one without a message all give an empty
   * Optional instead of throwing.
   */
  public Optional<String> getNxrmMessage() {
    return Optional.ofNullable(getResponseBody().map(body -> {
      try {
        return RestResponse.parseJson(body).getMessage();
      }
      catch (Exception ex) {
        // ignore because the intended response shape was not returned
        return null;
      }
    })
      .orElse(null));
  }
}
