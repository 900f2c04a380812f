package com.telralix.nexus.api.iq.impl;

import com.telralix.insight.brain.client.ConfigurationClient;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.PkiAuthentication;
import com.telralix.insight.client.utils.SimpleAuthentication;
import com.telralix.insight.client.utils.UserAgentUtils;
import com.telralix.nexus.api.common.Authentication;
import com.telralix.nexus.api.common.CertificateAuthentication;
import com.telralix.nexus.api.common.ProxyConfig;
import com.telralix.nexus.api.common.ServerConfig;
import com.telralix.nexus.api.iq.Context;
import com.telralix.nexus.api.iq.IqClient;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Abstract builder for {@link IqClient} (and subclasses).
 */
public class AbstractIqClientBuilder<T extends IqClient> {

    private ServerConfig serverConfig;

    private ProxyConfig proxyConfig;

    /**
     * CI is used unless withContext overrides it, matching the documented default.
     */
    private Context context = Context.CI; // default value

    /**
     * Starts empty so build passes an absent logger rather than null.
     */
    private Optional<Logger> log = Optional.empty();

    private String userAgent;

    private final IqClientInstantiator<T> iqClientInstantiator;

    private final RestClientFactory restClientFactory;

    /**
     * Instance identifier passed on to the built client together with the logger.
     */
    protected Optional<String> instanceId = Optional.empty();

    /**
     * Creates its own RestClientFactory; the second constructor lets callers supply one instead.
     */
    protected AbstractIqClientBuilder(final IqClientInstantiator<T> iqClientInstantiator) {
        this.iqClientInstantiator = iqClientInstantiator;
        this.restClientFactory = new RestClientFactory();
    }

    protected AbstractIqClientBuilder(
        final IqClientInstantiator<T> iqClientInstantiator, final RestClientFactory restClientFactory) {
        this.iqClientInstantiator = iqClientInstantiator;
        this.restClientFactory = restClientFactory;
    }

    /**
     * Configures IQ server connection details.
     *
     * @param serverConfig server connection settings (URL, authentication), see {@link ServerConfig} for details
     */
    public AbstractIqClientBuilder<T> withServerConfig(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        return this;
    }

    /**
     * Specifies HTTP proxy server settings to access IQ server.
     *
     * @param proxyConfig proxy server settings, see {@link ProxyConfig} for details
     */
    public AbstractIqClientBuilder<T> withProxyConfig(final ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        return this;
    }

    /**
     * Sets the context in which the client is used.
     *
     * @param context context where API is used, see {@link Context} for details
     */
    public AbstractIqClientBuilder<T> withContext(final Context context) {
        // A null context passed here makes buildRestClient throw a NullPointerException during the
        // switch when build runs.
        this.context = context;
        return this;
    }

    /**
     * Sets logger where to send client log messages.
     *
     * @param log logger where to send client log messages
     */
    public AbstractIqClientBuilder<T> withLogger(final Logger log) {
        // ofNullable lets withLogger(null) reset to no logger instead of failing.
        this.log = Optional.ofNullable(log);
        return this;
    }

    /**
     * Sets User-Agent header to use when calling Sonatype Nexus IQ Server.
     *
     * Value should be provided in the form "<my-application>/1.0.0"
     *
     * @param userAgent the identifying user-agent
     */
    public AbstractIqClientBuilder<T> withUserAgent(final String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Builds instance of {@link IqClient}.
     *
     * @return configured client
     */
    public T build() {
        // Without a server config all three stay null and the client is still built, so the
        // instantiated client receives nulls for them.
        RestClientFactory.RestClient restClient = null;
        ConfigurationClient configurationClient = null;
        ReportClientFactory reportClientFactory = null;

        if (serverConfig != null) {
            // One configuration feeds the REST, configuration and report clients, so they share
            // URL, auth, proxy and user agent.
            HttpClientUtils.Configuration configuration = buildConfiguration(serverConfig, proxyConfig);
            restClient = buildRestClient(configuration);
            configurationClient = new ConfigurationClient(configuration);
            reportClientFactory = new ReportClientFactory(configuration);
        }

        // A new ScannerFactory is created on every build, even when no server is configured.
        return iqClientInstantiator.instantiate(configurationClient, new ScannerFactory(), restClient, reportClientFactory, this.log, this.instanceId);
    }

    HttpClientUtils.Configuration buildConfiguration(
        final ServerConfig serverConfig,
        final ProxyConfig proxyConfig)
    {
        HttpClientUtils.Configuration config = new HttpClientUtils.Configuration();
        config.setServerUrl(serverConfig.getAddress().toString());

        // Certificate and basic authentication are exclusive: when the certificate flag is set,
        // the plain server authentication is never applied.
        if (serverConfig.isCertificateAuthentication()) {
            CertificateAuthentication certificateAuthentication = serverConfig.getCertificateAuthentication();
            config.setPkiAuth(buildAuthentication(certificateAuthentication));
        } else {
            Authentication serverAuthentication = serverConfig.getAuthentication();
            // No server authentication leaves the request unauthenticated rather than failing.
            if (serverAuthentication != null) {
                config.setServerAuth(buildAuthentication(serverAuthentication));
            }
        }
        if (proxyConfig != null) {
            config.setProxyHost(proxyConfig.getHost());
            config.setProxyPort(proxyConfig.getPort());
            // The no-proxy list is passed through even when null.
            config.setProxyExcludeHosts(proxyConfig.getNoProxyHosts());
            Authentication proxyAuthentication = proxyConfig.getAuthentication();
            if (proxyAuthentication != null) {
                config.setProxyAuth(buildAuthentication(proxyAuthentication));
            }
        }

        // Falls back to the default user agent only when none was set; an empty string is kept as
        // given.
        config.setUserAgent(userAgent == null ? UserAgentUtils.getDefaultUserAgent() : userAgent);

        return config;
    }

    /**
     * Maps the API authentication to the client utilities' SimpleAuthentication by copying
     * username and password.
     */
    private com.telralix.insight.client.utils.Authentication buildAuthentication(final Authentication authentication) {
        SimpleAuthentication simpleAuthentication = new SimpleAuthentication();
        simpleAuthentication.setUsername(authentication.getUsername());
        simpleAuthentication.setPassword(authentication.getPassword());
        return simpleAuthentication;
    }

    private PkiAuthentication buildAuthentication(final CertificateAuthentication certificateAuthentication) {
        return new PkiAuthentication(
            certificateAuthentication.getKeyStore(),
            certificateAuthentication.getKeyPassword()
        );
    }

    private RestClientFactory.RestClient buildRestClient(final HttpClientUtils.Configuration configuration) {
        // Only CI receives the logger; a CLI client is created without it even when one was set.
        switch (context) {
            case CI:
                return restClientFactory.newRestCIClient(configuration, this.log.orElse(null));

            case CLI:
                return restClientFactory.newRestCLIClient(configuration);

            // Reached only if Context gains a value not handled here.
            default:
                throw new IllegalArgumentException("Unsupported client context: " + context.name());
        }
    }
}
