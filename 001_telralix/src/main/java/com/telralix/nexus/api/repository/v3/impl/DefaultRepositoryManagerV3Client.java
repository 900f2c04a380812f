/*
 * Calls the repository manager's REST API. Each public method builds a URI under the base address,
 * an HTTP request and a response handler, and passes them to execute, which turns failures into
 * RepositoryManagerException. JSON bodies are read with one shared Gson through json(), except for
 * the version and tag lookups, which have their own handlers. Tag, move and delete calls go
 * through components(), which returns the component list of the server's RestResponse.
 */
package com.telralix.nexus.api.repository.v3.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.v3.Asset;
import com.telralix.nexus.api.repository.v3.Component;
import com.telralix.nexus.api.repository.v3.ComponentInfo;
import com.telralix.nexus.api.repository.v3.NxrmVersion;
import com.telralix.nexus.api.repository.v3.Repository;
import com.telralix.nexus.api.repository.v3.RepositoryManagerV3Client;
import com.telralix.nexus.api.repository.v3.Tag;
import com.telralix.nexus.api.repository.v3.impl.rest.GetTagResponseHandler;
import com.telralix.nexus.api.repository.v3.impl.rest.GetVersionResponseHandler;
import com.telralix.nexus.api.repository.v3.impl.rest.NxrmResponseException;
import com.telralix.nexus.api.repository.v3.impl.rest.NxrmResponseHandler;
import com.telralix.nexus.api.repository.v3.rest.RestResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * Default implementation of a RepositoryManagerV3Client over the server's REST API.
 */
public class DefaultRepositoryManagerV3Client
    implements RepositoryManagerV3Client
{
  private static final String REST_PATH = "service/rest/v1/";

  /**
   * Gson instances are thread-safe, so every call shares this one.
   */
  private static final Gson GSON = new Gson();

  private final URI baseUri;

  private final HttpClient httpClient;

  public DefaultRepositoryManagerV3Client(final URI baseUri, final HttpClient httpClient) {
    this.baseUri = Objects.requireNonNull(baseUri, "Base URI is required");
    this.httpClient = Objects.requireNonNull(httpClient, "HttpClient is required");
  }

  @Override
  public NxrmVersion getVersion() throws RepositoryManagerException {
    return execute(new HttpGet(uri("status/version", null)), new GetVersionResponseHandler(),
        "Could not get the server version");
  }

  @Override
  public List<Repository> getRepositories() throws RepositoryManagerException {
    // The anonymous TypeToken subclass captures List<Repository>, a generic type that a class
    // literal cannot express.
    return execute(new HttpGet(uri("repositories", null)),
        json(new TypeToken<List<Repository>>() { }.getType()), "Could not get the repositories");
  }

  @Override
  public void upload(final String repositoryName, final Component component) throws RepositoryManagerException {
    // A null path means no directory field is sent.
    upload(repositoryName, component, null);
  }

  /**
   * Sends the component's attributes as "format.key" fields, the path (if any) as
   * "format.directory", and each asset as "format.assetN" with its attributes as
   * "format.assetN.key".
   */
  @Override
  public void upload(final String repositoryName, final Component component, final String path)
      throws RepositoryManagerException
  {
    // Worked example: format maven2 with attribute groupId=g sends "maven2.groupId"=g; the second
    // asset goes as "maven2.asset2", and its extension attribute as "maven2.asset2.extension".
    String format = component.getFormat();
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    component.getAttributes().forEach((key, value) -> entity.addTextBody(format + "." + key, value));
    if (path != null) {
      entity.addTextBody(format + ".directory", path);
    }
    // Asset numbers start at 1 and follow the iteration order of getAssets().
    int index = 1;
    for (Asset asset : component.getAssets()) {
      // field is a fresh local on each pass, so the lambda below sees this asset's name.
      String field = format + ".asset" + index++;
      entity.addPart(field, new InputStreamBody(asset.getData(), ContentType.DEFAULT_BINARY, asset.getFilename()));
      asset.getAttributes().forEach((key, value) -> entity.addTextBody(field + "." + key, value));
    }
    // The target repository goes as the query parameter repository=<name>.
    HttpPost post = new HttpPost(uri("components", Collections.singletonMap("repository", repositoryName)));
    post.setEntity(entity.build());
    // json(null) ignores the body; only a status below 300 counts as success.
    execute(post, json(null), "Could not upload the component to repository " + repositoryName);
  }

  @Override
  public Optional<Tag> getTag(final String tagName) throws RepositoryManagerException {
    return execute(new HttpGet(uri("tags/" + tagName, null)), new GetTagResponseHandler(),
        "Could not get tag " + tagName);
  }

  @Override
  public Tag createTag(final String tagName) throws RepositoryManagerException {
    return createTag(tagName, Collections.emptyMap());
  }

  @Override
  public Tag createTag(final String tagName, final Map<String, Object> attributes) throws RepositoryManagerException {
    // The LinkedHashMap keeps name before attributes, so the body reads
    // {"name":"t","attributes":{}} for a tag without attributes.
    Map<String, Object> tag = new LinkedHashMap<>();
    tag.put("name", tagName);
    tag.put("attributes", attributes);
    HttpPost post = new HttpPost(uri("tags", null));
    post.setEntity(new StringEntity(GSON.toJson(tag), ContentType.APPLICATION_JSON));
    return execute(post, json(Tag.class), "Could not create tag " + tagName);
  }

  @Override
  public List<ComponentInfo> associate(final String tagName, final Map<String, String> attributes)
      throws RepositoryManagerException
  {
    // The attributes become query parameters that select the components; disassociate sends DELETE
    // to the same path.
    return components(new HttpPost(uri("tags/associate/" + tagName, attributes)), "Could not associate tag " + tagName);
  }

  @Override
  public List<ComponentInfo> disassociate(final String tagName, final Map<String, String> attributes)
      throws RepositoryManagerException
  {
    return components(new HttpDelete(uri("tags/associate/" + tagName, attributes)),
        "Could not disassociate tag " + tagName);
  }

  @Override
  public List<ComponentInfo> move(final String tagName, final String destination) throws RepositoryManagerException {
    // The destination sits in the path and the tag in the query, for example
    // staging/move/releases?tag=t.
    return components(new HttpPost(uri("staging/move/" + destination, Collections.singletonMap("tag", tagName))),
        "Could not move the components of tag " + tagName + " to " + destination);
  }

  @Override
  public List<ComponentInfo> move(final String destination, final Map<String, String> attributes)
      throws RepositoryManagerException
  {
    return components(new HttpPost(uri("staging/move/" + destination, attributes)),
        "Could not move the components to " + destination);
  }

  @Override
  public List<ComponentInfo> delete(final String tagName) throws RepositoryManagerException {
    return components(new HttpPost(uri("staging/delete", Collections.singletonMap("tag", tagName))),
        "Could not delete the components of tag " + tagName);
  }

  @Override
  public List<ComponentInfo> delete(final Map<String, String> attributes) throws RepositoryManagerException {
    return components(new HttpPost(uri("staging/delete", attributes)), "Could not delete the components");
  }

  /**
   * Shared by the tag, move and delete calls: parses the JSON answer as RestResponse and returns
   * only its component list.
   */
  private List<ComponentInfo> components(final HttpUriRequest request, final String failure)
      throws RepositoryManagerException
  {
    RestResponse response = execute(request, json(RestResponse.class), failure);
    return response.getComponents();
  }

  /**
   * Handlers made here use the default constructor, so a 404 fails like any status of 300 or
   * above; a null type skips parsing and returns null.
   */
  private static <T> NxrmResponseHandler<T> json(final Type type) {
    return new NxrmResponseHandler<T>() {
      @Override
      protected T handle(final String responseBody, final StatusLine statusLine) {
        return type == null ? null : GSON.fromJson(responseBody, type);
      }
    };
  }

  /**
   * A null query adds no parameters; URIBuilder encodes each key and value that is added.
   */
  private URI uri(final String path, final Map<String, String> query) {
    try {
      URIBuilder builder = new URIBuilder(baseUri.resolve(REST_PATH + path));
      if (query != null) {
        query.forEach(builder::addParameter);
      }
      return builder.build();
    }
    catch (URISyntaxException e) {
      // Turned into an unchecked exception so that the public methods declare only
      // RepositoryManagerException.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Failures carry the status and the server's message when the server answered.
   */
  private <T> T execute(final HttpUriRequest request, final NxrmResponseHandler<T> handler, final String failure)
      throws RepositoryManagerException
  {
    try {
      // The handler form of execute reads the response through the handler and releases the
      // connection afterwards.
      return httpClient.execute(request, handler);
    }
    catch (NxrmResponseException e) {
      // Prefers the server's own message: a failed tag lookup reads "Could not get tag t: <server
      // message>", and the status code and message are kept on the exception.
      throw new RepositoryManagerException(failure + ": " + e.getNxrmMessage().orElse(e.getMessage()), e,
          e.getStatusCode(), e.getNxrmMessage().orElse(null));
    }
    catch (IOException e) {
      // Transport and parse failures keep only the failure text, with the cause attached.
      throw new RepositoryManagerException(failure, e);
    }
  }
}
