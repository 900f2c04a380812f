/*
 * Talks to a Nexus Repository v2 server through one HTTP client and one base URI. Listing
 * repositories sends a GET, lets the injected response handler parse the reply into Repositories,
 * and has the translator turn that into RepositoryInfo values. Uploading picks an uploader by the
 * runtime type of the coordinates and passes it the same base URI and HTTP client, so both paths
 * share the connection settings. Apart from these injected collaborators the client keeps no
 * state.
 */
package com.telralix.nexus.api.repository.v2.impl;

import com.telralix.nexus.api.exception.RepositoryManagerException;
import com.telralix.nexus.api.repository.v2.Asset;
import com.telralix.nexus.api.repository.v2.ComponentUploadStrategy;
import com.telralix.nexus.api.repository.v2.Coordinates;
import com.telralix.nexus.api.repository.v2.GAV;
import com.telralix.nexus.api.repository.v2.MavenPom;
import com.telralix.nexus.api.repository.v2.Repositories;
import com.telralix.nexus.api.repository.v2.RepositoryInfo;
import com.telralix.nexus.api.repository.v2.RepositoryManagerV2Client;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;

/**
 * Default implementation of a RepositoryManagerV2Client
 */
public class DefaultRepositoryManagerV2Client
    implements RepositoryManagerV2Client
{

    /**
     * The path is relative and is resolved against baseUri, so the base needs a trailing slash for
     * the path to be appended instead of replacing its last segment.
     */
    public static final String REPOSITORIES_PATH = "service/local/repositories";

    private final URI baseUri;

    private final HttpClient nexusClient;

    private final ResponseHandler<Repositories> responseHandler;

    private final RepositoryInfoTranslator repositoryInfoTranslator;

    /**
     * Create an instance using the values of the input parameters.
     *
     * @param baseUri address of Nexus server
     * @param nexusClient used to send HTTP requests to Nexus
     * @param responseHandler used to convert HTTP responses into typed responses
     * @param repositoryInfoTranslator used to convert responses into repository details
     */
    public DefaultRepositoryManagerV2Client(final URI baseUri,
                                            final HttpClient nexusClient,
                                            final ResponseHandler<Repositories> responseHandler,
                                            final RepositoryInfoTranslator repositoryInfoTranslator) {
        // All four collaborators are checked once here, so later calls use them without null
        // checks.
        Objects.requireNonNull(baseUri, "Base URI is required");
        Objects.requireNonNull(nexusClient, "HttpClient is required");
        Objects.requireNonNull(responseHandler, "ResponseHandler is required");
        Objects.requireNonNull(repositoryInfoTranslator, "RepositoryInfoTranslator is required");

        this.baseUri = baseUri;
        this.nexusClient = nexusClient;
        this.responseHandler = responseHandler;
        this.repositoryInfoTranslator = repositoryInfoTranslator;
    }

    @Override
    public List<RepositoryInfo> getRepositoryList() throws RepositoryManagerException
    {
        HttpGet getRequest = new HttpGet(baseUri.resolve(REPOSITORIES_PATH));
        // Asks for XML, the format the Jackson XML annotations on RepositoriesData are set up to
        // read.
        getRequest.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_XML.getMimeType());

        try
        {
            Repositories responseObject = nexusClient.execute(getRequest, responseHandler);
            return repositoryInfoTranslator.translateRepositories(responseObject);
        }
        catch (IOException ex)
        {
            // I/O failures, including the IOException a response handler may raise, are wrapped so
            // callers only deal with RepositoryManagerException.
            throw new RepositoryManagerException("Could not retrieve list of repositories", ex);
        }
    }

    @Override
    public void uploadComponent(final String repositoryId,
                                final Coordinates component,
                                final Collection<Asset> assetList) throws RepositoryManagerException
    {
        // A new uploader is made on each call; the raw return type lets the typed strategy accept
        // the general coordinates and asset collection without a cast here.
        ComponentUploadStrategy<Coordinates, Asset> componentUploadService = resolveUploadStrategy(component);
        componentUploadService.uploadComponent(repositoryId, component, assetList);
    }

    /**
     * Resolve different strategy to upload Maven GAV coordinates and Maven pom file.
     * @param component Maven component coordinates or maven pom
     * @return Uploader
     * @throws RepositoryManagerException Unsupported component Coordinates exception
     */
    private ComponentUploadStrategy resolveUploadStrategy(final Coordinates component) throws RepositoryManagerException {
        if (component instanceof MavenPom){
            return new MavenPomUploader(baseUri, nexusClient);
        } else if (component instanceof GAV) {
            return new MavenUploader(baseUri, nexusClient);
        } else {
            throw new RepositoryManagerException("Unknown type of coordinates");
        }
    }

    /**
     * Exposes the injected collaborators, the same ones handed to each uploader.
     */
    public HttpClient getNexusClient() {
        return nexusClient;
    }

    public URI getBaseUri() { return baseUri; }
}
