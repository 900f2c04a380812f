/*
 * Uploads artifacts whose coordinates come from a POM file. Each asset becomes its own multipart
 * POST carrying the repository id, hasPom=true, the POM, optional classifier and extension, and
 * the asset file. Each request goes out through the shared upload logic in AbstractMavenUploader.
 */
package com.telralix.nexus.api.repository.v2.impl;

import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.v2.ComponentUploadStrategy;
import com.telralix.nexus.api.repository.v2.MavenAsset;
import com.telralix.nexus.api.repository.v2.MavenPom;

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
public class MavenPomUploader extends AbstractMavenUploader implements ComponentUploadStrategy<MavenPom, MavenAsset>
{

    private final HttpClient httpClient;

    private final URI baseUri;

    /**
     * Create an instance from a set of input parameters.
     *
     * @param baseUri address of Nexus server
     * @param httpClient client used to send HTTP requests to Nexus
     */
    public MavenPomUploader(final URI baseUri, final HttpClient httpClient) {
        Objects.requireNonNull(baseUri, "BaseURI is required");
        Objects.requireNonNull(httpClient, "HttpClient is required");

        this.baseUri = baseUri;
        this.httpClient = httpClient;
    }

    @Override
    public void uploadComponent(final String repositoryId,
                                final MavenPom component,
                                final Collection<MavenAsset> assetList) throws RepositoryManagerException
    {
        // Assets are sent one request at a time in iteration order. An error stops the loop and
        // earlier uploads are not undone, and an empty collection sends nothing, not even the POM.
        for (MavenAsset mavenAsset : assetList) {
            uploadAsset(repositoryId, component, mavenAsset);
        }
    }

    private void uploadAsset(final String repositoryId,
                             final MavenPom mavenPom,
                             final MavenAsset mavenAsset) throws RepositoryManagerException {
        // The POM is attached again for every asset because each request is built on its own.
        FileBody pomFileBody = new FileBody(mavenPom.getPomFile());

        // The POM part is added before the artifact and both parts are named file, so their order
        // in the body is the only thing that sets them apart.
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
                .addPart("r", new StringBody(repositoryId, ContentType.TEXT_PLAIN))
                .addPart("hasPom", new StringBody("true", ContentType.TEXT_PLAIN))
                .addPart("file", pomFileBody);

        // Classifier and extension parts are sent only when set; for example, an asset with
        // extension jar and no classifier yields parts r, hasPom, file (POM), e, file (artifact).
        if (mavenAsset.getClassifier() != null)
        {
            entityBuilder.addPart("c", new StringBody(mavenAsset.getClassifier(), ContentType.TEXT_PLAIN));
        }

        if (mavenAsset.getExtension() != null)
        {
            entityBuilder.addPart("e", new StringBody(mavenAsset.getExtension(), ContentType.TEXT_PLAIN));
        }

        FileBody artifactFileBody = new FileBody(mavenAsset.getFile());
        entityBuilder.addPart("file", artifactFileBody);

        HttpEntity requestEntity = entityBuilder.build();
        processHttpPost(httpClient, buildHttpPost(baseUri, requestEntity));
    }
}
