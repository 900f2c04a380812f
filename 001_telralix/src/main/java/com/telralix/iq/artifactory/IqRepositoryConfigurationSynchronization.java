/*
 * Keeps the firewall repository settings in Artifactory and in IQ Server in step, through repeated
 * calls to synchronize on the schedule held in cron. Each run checks the IQ connection settings
 * and pushes all enabled Artifactory repositories to IQ once. It then fetches IQ's repository
 * configurations into the repositoryConfigurations cache; after the first successful fetch, only
 * changes since the previous fetch are requested. Next it adds or deletes IQ entries so they match
 * the enabled Artifactory names, writes IQ's modes back into the firewall properties, and
 * refreshes the custom message. toRepositoryDTO and toMode convert between modes and IQ's flags,
 * and each IQ request builds its own HTTP client and turns failures into RuntimeException, which
 * synchronize catches and logs.
 */
package com.telralix.iq.artifactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.clm.dto.model.repository.RepositoryDTO;
import com.telralix.clm.dto.model.repository.RepositoryType;
import com.telralix.insight.brain.client.UnsupportedServerVersionException;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.artifactory.repo.Repositories;
import org.artifactory.repo.RepositoryConfiguration;
import org.slf4j.Logger;
import org.eclipse.aether.util.version.GenericVersionScheme;
import org.eclipse.aether.version.InvalidVersionSpecificationException;
import org.eclipse.aether.version.Version;

/**
 * Synchronizes repository configurations between Artifactory and IQ Server.
 */
public class IqRepositoryConfigurationSynchronization
{
  public static final String DEFAULT_CRON_EXPRESSION = "*/10 * * ? * *";

  /**
   * Minimal IQ Server version accepted by isIqServerVersionValid, which compares it against
   * versions taken from IQ's Server response header.
   */
  public static final String REQUIRED_IQ_SERVER_VERSION = "1.168.0-SNAPSHOT";

  private final Logger log;

  /**
   * Sent to IQ as repositoryManagerProductVersion in every configureRepositories request.
   */
  private final String version;

  private final Repositories artifactoryRepositories;

  private final FirewallRepositories firewallRepositories;

  private final HostedRepositories hostedRepositories;

  private final FirewallProperties firewallProperties;

  private final String cron;

  /**
   * Supplies the IQ server URL and the client builder; every request builds a fresh client and
   * closes it in try-with-resources.
   */
  private final HttpClientUtils.Configuration configuration;

  private final CustomMessageService customMessageService;

  /**
   * Cache of IQ's configurations keyed by repository name. Fetches only put entries, so an entry
   * leaves the cache only when tryRemoveRepositoryConfigurationFromIq deletes it from IQ
   * successfully.
   */
  final Map<String, RepositoryDTO> repositoryConfigurations = new HashMap<>();

  /**
   * Null until the first successful fetch, so that fetch asks IQ for every configuration; later
   * fetches pass it as sinceUtcTimestamp.
   */
  private Long sinceUtcTimestamp;

  /**
   * Set only after the first-run push returns without an exception, so a failed push is retried on
   * the next run.
   */
  boolean updatedRepositoryConfigurationsInIq = false;

  public IqRepositoryConfigurationSynchronization(final Logger log,
                                                  final String version,
                                                  final Repositories artifactoryRepositories,
                                                  final FirewallRepositories firewallRepositories,
                                                  final HostedRepositories hostedRepositories,
                                                  final FirewallProperties firewallProperties,
                                                  final String cron,
                                                  final HttpClientUtils.Configuration configuration,
                                                  final CustomMessageService customMessageService)
  {
    this.log = log;
    this.version = version;
    this.artifactoryRepositories = artifactoryRepositories;
    this.firewallRepositories = firewallRepositories;
    this.hostedRepositories = hostedRepositories;
    this.firewallProperties = firewallProperties;
    this.cron = cron;
    this.configuration = configuration;
    this.customMessageService = customMessageService;
  }

  public IqRepositoryConfigurationSynchronization(final Logger log,
                                                  final String version,
                                                  final Repositories artifactoryRepositories,
                                                  final FirewallRepositories firewallRepositories,
                                                  final HostedRepositories hostedRepositories,
                                                  final FirewallProperties firewallProperties,
                                                  final HttpClientUtils.Configuration configuration,
                                                  final CustomMessageService customMessageService)
  {
    // Takes the cron expression from the firewall properties and falls back to
    // DEFAULT_CRON_EXPRESSION when that property is null.
    this(log, version, artifactoryRepositories, firewallRepositories, hostedRepositories, firewallProperties,
        getCronOrDefault(firewallProperties), configuration, customMessageService);
  }

  String getCron() {
    return cron;
  }

  void synchronize()
  {
    try {
      final long start = System.currentTimeMillis();
      log.info("Starting IQ Server repository configuration synchronization.");
      final String iqUrl = firewallProperties.getIqUrl();
      final String iqUsername = firewallProperties.getIqUsername();
      final String iqPassword = firewallProperties.getIqPassword();
      final String repositoryManagerId = firewallProperties.getRepositoryManagerId();

      // A blank URL, username, password or manager id ends the run before any request is made,
      // because every IQ path needs the manager id.
      if (StringUtils.isBlank(iqUrl)
          || StringUtils.isBlank(iqUsername)
          || StringUtils.isBlank(iqPassword)
          || StringUtils.isBlank(repositoryManagerId)) {
        log.error("Unable to synchronize repository configurations with IQ Server due to missing configuration.");
        return;
      }

      log.trace("Artifactory remote repository names {}.", artifactoryRepositories.getRemoteRepositories());
      log.trace("Artifactory local repository names {}.", artifactoryRepositories.getLocalRepositories());
      // The order matters: the first-run push runs before the fetch so that IQ already knows
      // Artifactory's repositories, and the cache must be refreshed before the diff against
      // Artifactory and the write-back of IQ modes.
      updateRepositoryConfigurationsInIqIfFirstRun();
      updateCachedRepositoryConfigurationsFromIq();
      log.trace("Cached repository configurations {}.", toJson(repositoryConfigurations));
      updateRepositoryConfigurationsInIqIfNeeded();
      updateRepositoryConfigurationsInArtifactoryIfNeeded();
      updateCustomMessage();
      log.info("Finished IQ Server repository configuration synchronization in {}ms.", System.currentTimeMillis() - start);
    }
    catch (final Exception e) {
      log.error("Failed to synchronize repository configurations with IQ Server.");
      log.trace(e.getMessage(), e);
    }
  }

  /**
   * Strips "-SNAPSHOT" from the server's version before comparing it with the required version.
   * For example, "1.170.0-SNAPSHOT" becomes "1.170.0" and is accepted, while "1.150.0" is lower
   * and is rejected.
   */
  static boolean isIqServerVersionValid(final String iqServerVersionString) throws InvalidVersionSpecificationException {
    final GenericVersionScheme scheme = new GenericVersionScheme();
    final Version iqServerVersion = scheme.parseVersion(iqServerVersionString.replace("-SNAPSHOT", ""));
    final Version minimalIqServerVersion = scheme.parseVersion(REQUIRED_IQ_SERVER_VERSION);

    if (iqServerVersion.compareTo(minimalIqServerVersion) >= 0) {
      return  true;
    }
    return false;
  }

  /**
   * GETs rest/product/version, parses the JSON body into a java.util.Properties map and returns
   * its "version" entry, or null when the body has no such key. Any failure, including a status
   * above 300, is rethrown as RuntimeException.
   */
  String tryGetIqServerVersion() {
    try (final CloseableHttpClient client = configuration.createClientBuilder().build()) {
      final String url = UrlUtils.appendUrlPaths(configuration.getServerUrl(), "rest", "product", "version");
      final URIBuilder uriBuilder = new URIBuilder(url);
      final HttpResponse httpResponse = client.execute(new HttpGet(uriBuilder.build()));
      verifyStatusCode(httpResponse);
      final String entity = EntityUtils.toString(httpResponse.getEntity());
      log.debug("Received IQ Server version response {}.", entity);
      final java.util.Properties properties = toObject(entity, java.util.Properties.class);
      return properties.getProperty("version");
    }
    catch (final Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private void updateRepositoryConfigurationsInIqIfFirstRun()
  {
    if (!updatedRepositoryConfigurationsInIq)
    {
      // Pushes every enabled Artifactory repository in one request. An empty list sends nothing,
      // and the flag is still set.
      List<RepositoryDTO> repositoryDTOs = toRepositoryDTOs(getArtifactoryRemoteAndLocalRepositoryNames());
      if (!repositoryDTOs.isEmpty()) {
        tryAddOrUpdateRepositoryConfigurationsInIq(repositoryDTOs);
      }
      updatedRepositoryConfigurationsInIq = true;
    }
  }

  private void updateCachedRepositoryConfigurationsFromIq()
  {
    // Merges rather than replaces the cache, because incremental fetches return only
    // configurations changed since sinceUtcTimestamp.
    List<RepositoryDTO> repositoryConfigurations = tryGetRepositoryConfigurationsFromIq();
    for (RepositoryDTO repositoryDTO : repositoryConfigurations) {
      this.repositoryConfigurations.put(repositoryDTO.name, repositoryDTO);
    }
  }

  private List<RepositoryDTO> tryGetRepositoryConfigurationsFromIq()
  {
    try {
      // The timestamp is taken before the request and stored only after it succeeds. A change IQ
      // records while the request is in flight is therefore fetched again next time, and a failed
      // fetch leaves the old timestamp so nothing is skipped.
      long nextSinceUtcTimestamp = System.currentTimeMillis();
      List<RepositoryDTO> repositoryConfigurations = tryGetRepositoryConfigurationsFromIqAndHandleNotFound();
      sinceUtcTimestamp = nextSinceUtcTimestamp;
      return repositoryConfigurations;
    }
    catch (Exception e) {
      log.error("Failed to get repository configurations from IQ Server.");
      // Rethrowing compiles without a throws clause because the called method wraps everything in
      // RuntimeException.
      throw e;
    }
  }

  private void updateCustomMessage()
  {
    log.debug("Updating custom message.");
    customMessageService.update();
  }

  public String getCustomMessage() {
    return customMessageService.getCustomMessage();
  }

  private List<RepositoryDTO> tryGetRepositoryConfigurationsFromIqAndHandleNotFound()
  {
    try (final CloseableHttpClient client = configuration.createClientBuilder().build() ) {
      final String url = UrlUtils.appendUrlPaths(configuration.getServerUrl(), "rest", "integration", "artifactory",
          "repositories", firewallProperties.getRepositoryManagerId(), "getConfiguredRepositories");
      final URIBuilder uriBuilder = new URIBuilder(url);

      if (sinceUtcTimestamp != null) {
        uriBuilder.setParameter("sinceUtcTimestamp", Long.toString(sinceUtcTimestamp));
      }

      final HttpResponse httpResponse = client.execute(new HttpGet(uriBuilder.build()));
      // The body is read before any status check so that a 404 can be recognised by its message.
      final String entity = EntityUtils.toString(httpResponse.getEntity());
      final StatusLine statusLine = httpResponse.getStatusLine();
      // IQ answers 404 with this text when it does not know the repository manager yet. That is
      // treated as having no configurations, and the header and status checks are skipped.
      if (statusLine.getStatusCode() == 404 && entity.contains("Cannot find a repository manager")) {
        return Collections.emptyList();
      }
      verifyServerHeaderVersionIfPresent(httpResponse);
      verifyStatusCode(httpResponse);
      log.debug("Received repository configurations since {} from IQ Server {}.", sinceUtcTimestamp, entity);
      // The body is expected to be a JSON array of repository configurations, and Arrays.asList
      // wraps the parsed array.
      return Arrays.asList(toObject(entity, RepositoryDTO[].class));
    }
    catch (final Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private void updateRepositoryConfigurationsInIqIfNeeded()
  {
    final Set<String> artifactoryRemoteAndLocalRepositoryNames = getArtifactoryRemoteAndLocalRepositoryNames();
    final Set<String> iqRepositoryNames = repositoryConfigurations.keySet();

    // Example: if the enabled Artifactory names are {a, b} and the cache holds {b, c}, then c is
    // deleted from IQ and a is added.
    final Set<String> repositoriesToDeleteFromIq =
        getRepositoriesToDeleteFromIq(artifactoryRemoteAndLocalRepositoryNames, iqRepositoryNames);
    final Set<String> repositoriesToAddToIq =
        getRepositoriesToAddToIq(artifactoryRemoteAndLocalRepositoryNames, iqRepositoryNames);

    // Deletions go one request each; the loop walks a copy of the cache's key set, so
    // tryRemoveRepositoryConfigurationFromIq can remove entries from the map while it runs.
    for (String repositoryName : repositoriesToDeleteFromIq) {
      tryRemoveRepositoryConfigurationFromIq(repositoryName);
    }

    // Additions go out in a single batched request, which also stores them in the cache on
    // success.
    if (!repositoriesToAddToIq.isEmpty()) {
      tryAddOrUpdateRepositoryConfigurationsInIq(toRepositoryDTOs(repositoriesToAddToIq));
    }
  }

  private Set<String> getArtifactoryRemoteAndLocalRepositoryNames()
  {
    // A repository counts as enabled when it has an entry in the firewall properties whose mode is
    // not disabled. Repositories with no entry there are left out of the result.
    final List<String> enabledRepositories = firewallProperties.getRepositories().entrySet().stream()
        .filter(entry -> entry.getValue() != FirewallProperties.MODE.disabled)
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());

    final List<String> remoteRepositoryNames = artifactoryRepositories.getRemoteRepositories();
    final List<String> localRepositoryNames = artifactoryRepositories.getLocalRepositories();
    final Set<String> artifactoryRemoteAndLocalRepositoryNames = new HashSet<>();
    artifactoryRemoteAndLocalRepositoryNames.addAll(remoteRepositoryNames);
    artifactoryRemoteAndLocalRepositoryNames.addAll(localRepositoryNames);

    // Keeps only Artifactory's remote and local names that are enabled. The HashSet merge drops a
    // name that appears in both lists.
    return artifactoryRemoteAndLocalRepositoryNames.stream()
        .filter(enabledRepositories::contains)
        .collect(Collectors.toSet());
  }

  private Set<String> getRepositoriesToDeleteFromIq(final Set<String> artifactoryRemoteAndLocalRepositoryNames,
                                                    final Set<String> iqRepositoryNames)
  {
    // Copies the cache's live key set before removeAll, so computing the difference leaves the
    // cache untouched.
    final Set<String> repositoriesToDeleteFromIq = new HashSet<>(iqRepositoryNames);
    repositoriesToDeleteFromIq.removeAll(artifactoryRemoteAndLocalRepositoryNames);
    log.debug("Repositories to delete from IQ Server {}.", repositoriesToDeleteFromIq);
    return repositoriesToDeleteFromIq;
  }

  private Set<String> getRepositoriesToAddToIq(final Set<String> artifactoryRemoteAndLocalRepositoryNames,
                                               final Set<String> iqRepositoryNames)
  {
    // Adds exactly the enabled names IQ does not yet have; names already cached are not re-sent
    // here, even if their mode changed in Artifactory.
    final Set<String> repositoriesToAddToIq = new HashSet<>(artifactoryRemoteAndLocalRepositoryNames);
    repositoriesToAddToIq.removeAll(iqRepositoryNames);
    log.debug("Repositories to add to IQ Server {}.", repositoriesToAddToIq);
    return repositoriesToAddToIq;
  }

  private void tryRemoveRepositoryConfigurationFromIq(final String repositoryName)
  {
    try (final CloseableHttpClient client = configuration.createClientBuilder().build()) {
      // Deletes by repository name under the manager id, then drops the cache entry only after the
      // status and version checks pass.
      final String url = UrlUtils.appendUrlPaths(configuration.getServerUrl(), "rest", "integration", "artifactory",
          "repositories", firewallProperties.getRepositoryManagerId(), repositoryName);
      final HttpDelete httpDelete = new HttpDelete(new URIBuilder(url).build());
      final HttpResponse httpResponse = client.execute(httpDelete);
      verifyServerHeaderVersionIfPresent(httpResponse);
      verifyStatusCode(httpResponse);
      log.debug("Removed repository {} from IQ Server.", repositoryName);
      repositoryConfigurations.remove(repositoryName);
    }
    catch (final Exception e) {
      log.error("Failed to remove repository configuration from IQ Server.");
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private void tryAddOrUpdateRepositoryConfigurationsInIq(final List<RepositoryDTO> repositoryDTOs)
  {
    try (final CloseableHttpClient client = configuration.createClientBuilder().build()) {
      final String url = UrlUtils.appendUrlPaths(configuration.getServerUrl(), "rest", "integration", "artifactory",
          "repositories", firewallProperties.getRepositoryManagerId(), "configureRepositories");
      final HttpPost httpPost = new HttpPost(new URIBuilder(url).build());
      httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      // Builds a body with the product name, the plugin version and a "repositories" array;
      // addPOJO leaves each configuration to be serialized by toJson.
      final ObjectNode objectNode = new ObjectMapper().createObjectNode();
      objectNode.put("repositoryManagerProductName", "Firewall_For_Jfrog_Artifactory");
      objectNode.put("repositoryManagerProductVersion", version);
      final ArrayNode repositories = objectNode.putArray("repositories");
      for (RepositoryDTO repositoryDTO : repositoryDTOs) {
        repositories.addPOJO(repositoryDTO);
      }
      final String entity = toJson(objectNode);
      httpPost.setEntity(new StringEntity(entity));
      final HttpResponse httpResponse = client.execute(httpPost);
      verifyServerHeaderVersionIfPresent(httpResponse);
      verifyStatusCode(httpResponse);
      // The cache is updated only after IQ accepted the request, so a failed POST leaves the
      // repositories to be added again on the next run.
      for (RepositoryDTO repositoryDTO : repositoryDTOs) {
        repositoryConfigurations.put(repositoryDTO.name, repositoryDTO);
      }
      log.debug("Sent repository configurations to IQ Server {}.", entity);
    }
    catch (final Exception e) {
      log.error("Failed to add or update repository configurations in IQ Server.");
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private List<RepositoryDTO> toRepositoryDTOs(final Set<String> repositoryNames)
  {
    final List<RepositoryDTO> repositoryDTOs = new ArrayList<>();
    for (String repositoryName : repositoryNames) {
      final RepositoryConfiguration repositoryConfiguration =
          artifactoryRepositories.getRepositoryConfiguration(repositoryName);
      // Resolves the firewall mode from the plugin's own repository lists; the result is null when
      // neither list knows the key.
      final FirewallProperties.MODE mode = getMode(repositoryConfiguration);
      repositoryDTOs.add(toRepositoryDTO(repositoryConfiguration, mode));
    }
    return repositoryDTOs;
  }

  private FirewallProperties.MODE getMode(final RepositoryConfiguration repositoryConfiguration)
  {
    // Remote repositories are looked up among the firewall repositories and local ones among the
    // hosted repositories; any other type throws IllegalStateException.
    switch (repositoryConfiguration.getType()) {
      case "remote":
        final AbstractRepository firewallRepository = firewallRepositories.getRepository(repositoryConfiguration.getKey());
        return firewallRepository != null ? firewallRepository.getMode() : null;

      case "local":
        final AbstractRepository hostedRepository = hostedRepositories.getRepository(repositoryConfiguration.getKey());
        return hostedRepository != null ? hostedRepository.getMode() : null;

      default:
        throw new IllegalStateException(
            String.format("Repository %s has an invalid type %s.", repositoryConfiguration.getKey(),
                repositoryConfiguration.getType()));
    }
  }

  static RepositoryDTO toRepositoryDTO(final RepositoryConfiguration repositoryConfiguration,
                                       final FirewallProperties.MODE mode)
  {
    final RepositoryDTO repositoryDTO = new RepositoryDTO();
    repositoryDTO.name = repositoryConfiguration.getKey();
    repositoryDTO.format = AbstractRepository.translateToIqFormat(repositoryConfiguration.getPackageType());
    // "local" maps to hosted; every other type, including "remote", maps to proxy.
    repositoryDTO.type =
        repositoryConfiguration.getType().equals("local") ? RepositoryType.hosted : RepositoryType.proxy;
    // A null mode leaves all flags at their defaults. Stronger modes also turn on the weaker
    // flags: quarantine sets quarantine and audit, and policyCompliantComponentSelection sets all
    // three of those flags.
    if (mode != null) {
      switch (mode) {
        case quarantine:
          repositoryDTO.quarantineEnabled = true;
          repositoryDTO.auditEnabled = true;
          break;

        case audit:
          repositoryDTO.auditEnabled = true;
          break;

        case policyCompliantComponentSelection:
          repositoryDTO.policyCompliantComponentSelectionEnabled = true;
          repositoryDTO.quarantineEnabled = true;
          repositoryDTO.auditEnabled = true;
          break;

        case proprietary:
          repositoryDTO.namespaceConfusionProtectionEnabled = true;
          break;

        default:
          break;
      }
    }
    return repositoryDTO;
  }

  private void updateRepositoryConfigurationsInArtifactoryIfNeeded()
  {
    // Edits a copy and writes it back only when at least one repository's mode changed, so an
    // unchanged run writes nothing.
    final Properties properties = firewallProperties.copy();
    boolean propertiesUpdated = false;

    for (final RepositoryDTO repositoryDTO : repositoryConfigurations.values()) {
      // toMode never returns null, so iqMode.name() below always has a value.
      final FirewallProperties.MODE iqMode = toMode(repositoryDTO);
      final FirewallProperties.MODE artifactoryMode =
          getMode(artifactoryRepositories.getRepositoryConfiguration(repositoryDTO.name));
      final FirewallProperties.MODE artifactoryModeInFirewallProperties =
          firewallProperties.getRepositoryMode(repositoryDTO.name);
      final String key = "firewall.repo." + repositoryDTO.name;

      // nothing to do when the modes match, or when IQ reports disabled for a repository unknown to Artifactory
      if (iqMode == artifactoryModeInFirewallProperties || iqMode == FirewallProperties.MODE.disabled
          && artifactoryModeInFirewallProperties == null && artifactoryMode == null) {
        continue;
      }

      // Example: if IQ's flags give audit and the properties hold quarantine for repository r,
      // then "firewall.repo.r" is set to "audit".
      properties.put(key, iqMode.name());
      log.debug("Updating Artifactory repository {}, with stored MODE {} and firewall.properties MODE {}, to MODE {}"
          + ".", repositoryDTO.name, artifactoryMode, artifactoryModeInFirewallProperties, iqMode);
      propertiesUpdated = true;
    }

    if (propertiesUpdated) {
      FirewallProperties.write(properties);
    }
  }

  private static String getCronOrDefault(final FirewallProperties firewallProperties)
  {
    // requireNonNullElse replaces only null, so an empty expression from the properties is kept as
    // it is.
    return Objects.requireNonNullElse(firewallProperties.getIqRepositoryConfigurationSynchronizationCronExpression(),
        DEFAULT_CRON_EXPRESSION);
  }

  /**
   * Reverses toRepositoryDTO by checking the strongest flag first. Quarantine sets both quarantine
   * and audit, so it maps back to quarantine rather than audit; a configuration with no flags set
   * maps to disabled.
   */
  static FirewallProperties.MODE toMode(final RepositoryDTO repositoryDTO)
  {
    if (repositoryDTO.policyCompliantComponentSelectionEnabled) {
      return FirewallProperties.MODE.policyCompliantComponentSelection;
    }
    else if (repositoryDTO.quarantineEnabled) {
      return FirewallProperties.MODE.quarantine;
    }
    else if (repositoryDTO.auditEnabled) {
      return FirewallProperties.MODE.audit;
    }
    else if (repositoryDTO.namespaceConfusionProtectionEnabled) {
      return FirewallProperties.MODE.proprietary;
    }
    return FirewallProperties.MODE.disabled;
  }

  static void verifyStatusCode(final HttpResponse httpResponse) throws HttpResponseException
  {
    final StatusLine statusLine = httpResponse.getStatusLine();
    // Codes up to and including 300 pass. A code above that, such as 404, throws with its code and
    // reason phrase.
    if (statusLine.getStatusCode() > 300) {
      throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }
  }

  void verifyServerHeaderVersionIfPresent(final HttpResponse httpResponse)
  {
    final String version = getIqServerVersionFromServerHeader(httpResponse);

    // A response without a usable version in its header is accepted without any version check.
    if (version == null) {
      return;
    }

    try {
      // A version that parses but is too old throws UnsupportedServerVersionException, which the
      // request methods' catch blocks wrap in RuntimeException. A version that cannot be parsed is
      // only logged, and the response is accepted.
      if (!isIqServerVersionValid(version)) {
        throw new UnsupportedServerVersionException(version, REQUIRED_IQ_SERVER_VERSION);
      }
    }
    catch (InvalidVersionSpecificationException e) {
      log.trace("Unable to verify IQ Server version from response Server header {}.", version, e);
    }
  }

  static String getIqServerVersionFromServerHeader(final HttpResponse httpResponse)
  {
    final Header serverHeader = httpResponse.getFirstHeader("Server");

    if (serverHeader == null) {
      return null;
    }

    final String serverHeaderValue = serverHeader.getValue();

    if (serverHeaderValue == null) {
      return null;
    }

    // Takes the text after the first slash. "Server/1.170.0" gives "1.170.0"; "Server" and
    // "Server/" both give null, because split drops trailing empty strings and leaves only one
    // element.
    final String[] serverNameAndVersion = serverHeaderValue.split("/");

    if (serverNameAndVersion.length < 2) {
      return null;
    }

    final String version = serverNameAndVersion[1].trim();

    if (StringUtils.isBlank(version)) {
      return null;
    }

    return version;
  }

  /**
   * A new ObjectMapper is built on each call, and parse failures are rethrown unchecked so that
   * callers need no throws clause.
   */
  static <T> T toObject(final String json, final Class<T> clazz)
  {
    try {
      return new ObjectMapper().readValue(json, clazz);
    }
    catch (final JsonProcessingException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Serializes with a fresh ObjectMapper; failures become RuntimeException, which also reaches
   * synchronize's trace logging of the cache.
   */
  static String toJson(final Object object)
  {
    try {
      return new ObjectMapper().writeValueAsString(object);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
