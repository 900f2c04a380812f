/*
 * Uploads artifacts described by explicit GAV coordinates. Each asset becomes one multipart POST
 * with the repository id, hasPom=false, the group, artifact, version and packaging fields, an
 * optional classifier and extension, and the file. Each request goes out through
 * AbstractMavenUploader.
 */
package com.telralix.nexus.api.repository.v2.impl;

import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.v2.ComponentUploadStrategy;
import com.telralix.nexus.api.repository.v2.GAV;
import com.telralix.nexus.api.repository.v2.MavenAsset;

import java.net.URI;
import java.util.Collection;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Maven asset uploader
 */
public class MavenUploader extends AbstractMavenUploader implements ComponentUploadStrategy<GAV, MavenAsset>
{

    private final HttpClient httpClient;

    private final URI baseUri;

    /**
     * Create an instance from a set of input parameters.
     *
     * @param baseUri address of Nexus server
     * @param httpClient client used to send HTTP requests to Nexus
     */
    public MavenUploader(final URI baseUri, final HttpClient httpClient) {
        Objects.requireNonNull(baseUri, "BaseURI is required");
        Objects.requireNonNull(httpClient, "HttpClient is required");

        this.baseUri = baseUri;
        this.httpClient = httpClient;
    }

    @Override
    public void uploadComponent(final String repositoryId,
                                final GAV component,
                                final Collection<MavenAsset> assetList) throws RepositoryManagerException
    {
        // Sends one request per asset in iteration order; a failing upload stops the loop and
        // leaves earlier uploads in place, and an empty collection sends no request.
        for (MavenAsset asset : assetList) {
            uploadAsset(repositoryId, component, asset);
        }
    }

    private void uploadAsset(final String repositoryId,
                             final GAV gav,
                             final MavenAsset mavenAsset) throws RepositoryManagerException {

        // hasPom=false means no POM file part is sent, so the coordinates travel as the g, a, v
        // and p text fields instead.
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                .addPart("r", new StringBody(repositoryId, ContentType.TEXT_PLAIN))
                .addPart("hasPom", new StringBody("false", ContentType.TEXT_PLAIN))
                .addPart("g", new StringBody(gav.getGroupId(), ContentType.TEXT_PLAIN))
                .addPart("a", new StringBody(gav.getArtifactId(), ContentType.TEXT_PLAIN))
                .addPart("v", new StringBody(gav.getVersion(), ContentType.TEXT_PLAIN))
                .addPart("p", new StringBody(gav.getPackaging(), ContentType.TEXT_PLAIN));

        // Optional parts are left out when null; for example, group demo, artifact lib, version
        // 1.0, packaging jar with classifier sources and no extension gives parts r, hasPom, g, a,
        // v, p, c, file.
        if (mavenAsset.getClassifier() != null)
        {
            entityBuilder.addPart("c", new StringBody(mavenAsset.getClassifier(), ContentType.TEXT_PLAIN));
        }

        if (mavenAsset.getExtension() != null)
        {
            entityBuilder.addPart("e", new StringBody(mavenAsset.getExtension(), ContentType.TEXT_PLAIN));
        }

        // The artifact file is added last, so it follows every text field in the body.
        FileBody artifactFileBody = new FileBody(mavenAsset.getFile());
        entityBuilder.addPart("file", artifactFileBody);
        HttpEntity requestEntity = entityBuilder.build();
        processHttpPost(httpClient, buildHttpPost(baseUri, requestEntity));

    }
}
