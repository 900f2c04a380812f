/*
 * Turns one mutable Configuration into an Apache HttpClientBuilder. Callers set fields through the
 * setters, then call createClientBuilder, which reads them at that moment, so later setter calls
 * affect only builders created afterwards. Server credentials are registered for the server's host
 * and also sent up front by a request interceptor. A client certificate supplies the SSL context's
 * key material. When a proxy host is set, hosts that match the exclusion patterns bypass the
 * proxy.
 */
package com.telralix.insight.client.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds Apache HTTP clients for IQ Server from one connection configuration.
 */
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * Server URL and credentials, an optional client certificate, an optional proxy with the hosts
     * it must not be used for and its own credentials, and the User-Agent.
     */
    public static class Configuration {

        private String serverUrl;

        private Authentication serverAuth;

        private PkiAuthentication pkiAuth;

        private String proxyHost;

        /**
         * Read only when proxyHost is set.
         */
        private int proxyPort;

        /**
         * Entries may use * as a wildcard; each is trimmed and matched case-insensitively against
         * the whole target host name.
         */
        private List<String> proxyExcludeHosts;

        private Authentication proxyAuth;

        private String userAgent;

        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(final String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public void setServerAuth(final Authentication serverAuth) {
            this.serverAuth = serverAuth;
        }

        public void setPkiAuth(final PkiAuthentication pkiAuth) {
            this.pkiAuth = pkiAuth;
        }

        public void setProxyHost(final String proxyHost) {
            this.proxyHost = proxyHost;
        }

        public void setProxyPort(final int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setProxyExcludeHosts(final List<String> proxyExcludeHosts) {
            this.proxyExcludeHosts = proxyExcludeHosts;
        }

        public void setProxyAuth(final Authentication proxyAuth) {
            this.proxyAuth = proxyAuth;
        }

        public void setUserAgent(final String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * A client builder that applies this configuration. The server credentials are sent with
         * every request to the server's host (so uploads need no retry after a challenge) and are
         * also offered on a challenge; proxy credentials are offered to the proxy only.
         */
        public HttpClientBuilder createClientBuilder() {
            HttpClientBuilder builder = HttpClientBuilder.create();
            // One provider holds both the server and the proxy credentials, each under its own
            // host and port scope.
            CredentialsProvider credentials = new BasicCredentialsProvider();
            builder.setDefaultCredentialsProvider(credentials);
            if (userAgent != null) {
                builder.setUserAgent(userAgent);
            }
            // Both must be set; with only one of them, no credentials are registered and no header
            // is added.
            if (serverAuth != null && serverUrl != null) {
                // URI.create throws IllegalArgumentException for a malformed URL; without an
                // explicit port, getPort gives -1, which AuthScope treats as any port.
                URI server = URI.create(serverUrl);
                credentials.setCredentials(new AuthScope(server.getHost(), server.getPort()), serverAuth.getCredentials());
                builder.addInterceptorFirst((HttpRequestInterceptor) (request, context) ->
                    authenticate(server, request, context));
            }
            if (pkiAuth != null) {
                try {
                    // Only key material is loaded, so the trust managers stay the JVM default.
                    SSLContext sslContext = SSLContexts.custom()
                        .loadKeyMaterial(pkiAuth.getKeyStore(), pkiAuth.getKeyPassword())
                        .build();
                    builder.setSSLContext(sslContext);
                }
                catch (Exception e) {
                    // A failure such as a wrong key password shows up when the builder is created,
                    // not when a request is sent.
                    throw new IllegalStateException("Could not use the client certificate: " + e.getMessage(), e);
                }
            }
            if (proxyHost != null) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                List<Pattern> excluded = new ArrayList<>();
                if (proxyExcludeHosts != null) {
                    for (String host : proxyExcludeHosts) {
                        // Each * becomes .* outside the quoted text: *.internal quotes to
                        // \Q*.internal\E and becomes \Q\E.*\Q.internal\E, which matches
                        // build.internal but not internal itself.
                        excluded.add(Pattern.compile(Pattern.quote(host.trim()).replace("*", "\\E.*\\Q"),
                            Pattern.CASE_INSENSITIVE));
                    }
                }
                builder.setRoutePlanner(new DefaultProxyRoutePlanner(proxy) {
                    @Override
                    protected HttpHost determineProxy(final HttpHost target, final HttpRequest request,
                                                      final HttpContext context) throws HttpException {
                        // Returning null on any match sends the request directly; otherwise the
                        // configured proxy is used.
                        for (Pattern pattern : excluded) {
                            if (pattern.matcher(target.getHostName()).matches()) {
                                return null;
                            }
                        }
                        return super.determineProxy(target, request, context);
                    }
                });
                if (proxyAuth != null) {
                    // Scoped to the proxy's host and port, so these credentials answer only the
                    // proxy's challenge.
                    credentials.setCredentials(new AuthScope(proxyHost, proxyPort), proxyAuth.getCredentials());
                }
            }
            return builder;
        }

        private void authenticate(final URI server, final HttpRequest request, final HttpContext context)
            throws HttpException
        {
            // Only host names are compared, ignoring scheme and port, so a request to another port
            // on the same host also gets the header.
            HttpHost target = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            if (target != null && target.getHostName().equalsIgnoreCase(server.getHost())
                && !request.containsHeader(HttpHeaders.AUTHORIZATION)) {
                try {
                    request.addHeader(new BasicScheme().authenticate(serverAuth.getCredentials(), request, context));
                }
                catch (org.apache.http.auth.AuthenticationException e) {
                    throw new HttpException(e.getMessage(), e);
                }
            }
        }
    }
}
