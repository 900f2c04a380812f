/*
 * Shared plumbing for the Maven uploaders: it builds a POST to the artifact upload path and sends
 * it, turning any status other than 201 Created, or any I/O error, into
 * RepositoryManagerException.
 */
package com.telralix.nexus.api.repository.v2.impl;

import com.telralix.nexus.api.exception.RepositoryManagerException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public abstract class AbstractMavenUploader {

  private static final String MAVEN_UPLOAD_PATH = "service/local/artifact/maven/content";

  /**
   * Build simple post request to upload
   * @param baseUri address of Nexus server
   * @param multipartEntity request entity
   * @return post request
   */
  protected HttpPost buildHttpPost(final URI baseUri,
                                   final HttpEntity multipartEntity) {
    // URI.resolve treats the path as relative: a base path ending in /nexus/ gives
    // /nexus/service/local/artifact/maven/content, but /nexus without the trailing slash loses its
    // last segment and gives /service/local/artifact/maven/content.
    final HttpPost httpPost = new HttpPost(baseUri.resolve(MAVEN_UPLOAD_PATH));
    httpPost.setEntity(multipartEntity);
    return httpPost;
  }

  protected void processHttpPost(final HttpClient httpClient,
                                 HttpPost httpPost) throws RepositoryManagerException {

    try {
      HttpResponse response = httpClient.execute(httpPost);
      int statusCode = response.getStatusLine().getStatusCode();
      switch (statusCode) {
        case 201:
          // The body of a successful reply is drained so the connection can be reused.
          EntityUtils.consumeQuietly(response.getEntity());
          break;
        default:
          // The reply body is read into the exception message so the server's explanation reaches
          // the caller along with the reason phrase.
          final String responseString = EntityUtils.toString(response.getEntity());
          throw new RepositoryManagerException(
              "Unable to upload component: " + response.getStatusLine().getReasonPhrase() + " " + responseString);
      }
    } catch (IOException ex) {
      throw new RepositoryManagerException("Unable to process request", ex);
    }
  }

}
