package com.telralix.nexus.api.repository;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.PkiAuthentication;
import com.telralix.insight.client.utils.SimpleAuthentication;
import com.telralix.insight.client.utils.UserAgentUtils;
import com.telralix.nexus.api.common.Authentication;
import com.telralix.nexus.api.common.ProxyConfig;
import com.telralix.nexus.api.common.ServerConfig;
import com.telralix.nexus.api.exception.RepositoryManagerException;

import org.apache.http.client.HttpClient;

/**
 * Shared part of the repository manager client builders: server and proxy settings, or an HTTP
 * client given by the caller.
 *
 * @param <T> the concrete builder, returned by the with... setters
 */
public abstract class AbstractRepositoryManagerClientBuilder<T extends AbstractRepositoryManagerClientBuilder<T>> {

    protected ServerConfig serverConfig;

    protected ProxyConfig proxyConfig;

    protected HttpClient httpClient;

    protected abstract T getThis();

    public T withServerConfig(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        return getThis();
    }

    public T withProxyConfig(final ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        return getThis();
    }

    /**
     * Uses the given client instead of one built from the server and proxy settings.
     */
    public T withHttpClient(final HttpClient httpClient) {
        this.httpClient = httpClient;
        return getThis();
    }

    /**
     * A client that authenticates to the server (user and password, or client certificate) and
     * goes through the proxy, if any, except for its no-proxy hosts.
     */
    protected HttpClient buildHttpClient(final ServerConfig serverConfig, final ProxyConfig proxyConfig)
        throws RepositoryManagerException
    {
        HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
        configuration.setServerUrl(serverConfig.getAddress().toString());
        if (serverConfig.isCertificateAuthentication()) {
            configuration.setPkiAuth(new PkiAuthentication(serverConfig.getCertificateAuthentication().getKeyStore(),
                serverConfig.getCertificateAuthentication().getKeyPassword()));
        }
        else if (serverConfig.getAuthentication() != null) {
            configuration.setServerAuth(toSimpleAuthentication(serverConfig.getAuthentication()));
        }
        if (proxyConfig != null) {
            configuration.setProxyHost(proxyConfig.getHost());
            configuration.setProxyPort(proxyConfig.getPort());
            configuration.setProxyExcludeHosts(proxyConfig.getNoProxyHosts());
            if (proxyConfig.getAuthentication() != null) {
                configuration.setProxyAuth(toSimpleAuthentication(proxyConfig.getAuthentication()));
            }
        }
        configuration.setUserAgent(UserAgentUtils.getDefaultUserAgent());
        try {
            return configuration.createClientBuilder().build();
        }
        catch (IllegalStateException e) {
            throw new RepositoryManagerException(e.getMessage(), e);
        }
    }

    private static SimpleAuthentication toSimpleAuthentication(final Authentication authentication) {
        SimpleAuthentication simpleAuthentication = new SimpleAuthentication();
        simpleAuthentication.setUsername(authentication.getUsername());
        simpleAuthentication.setPassword(authentication.getPassword());
        return simpleAuthentication;
    }
}
