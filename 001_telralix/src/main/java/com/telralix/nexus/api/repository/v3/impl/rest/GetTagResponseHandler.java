/*
 * Maps a tag lookup response to an Optional Tag, parsing the body as JSON with one shared Gson
 * instance.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.google.gson.Gson;
import com.telralix.nexus.api.repository.v3.Tag;

import java.util.Optional;

import org.apache.http.StatusLine;

public class GetTagResponseHandler
  extends NxrmResponseHandler<Optional<Tag>>
{
  private static final Gson GSON = new Gson();

  public GetTagResponseHandler() {
    super(true);
  }

  @Override
  protected Optional<Tag> handle(final String responseBody, final StatusLine statusLine) {
    // Only status 404 counts as absence; any other status reaching here is parsed as a Tag.
    return statusLine.getStatusCode() == 404 ? Optional.empty() : Optional.of(GSON.fromJson(responseBody, Tag.class));
  }
}
