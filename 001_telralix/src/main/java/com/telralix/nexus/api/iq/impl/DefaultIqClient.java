/*
 * Adapts a configuration client, a REST client, a scanner factory and a policy evaluator into the
 * client interface. It converts server DTOs into this API's own summary types and wraps
 * IOException in IqClientException with a message for each operation. Configuration lookups go
 * through configurationClient and throw the not-configured exception when it is null. Scanning
 * merges proprietary settings with caller properties, reads module indexes through ModuleReader
 * and passes everything to a fresh scanner. The convenience evaluateApplication fetches
 * proprietary config, scans, then evaluates, in that order. Scans and evaluations log a
 * timestamped start and finish when a logger is present.
 */
package com.telralix.nexus.api.iq.impl;

import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.clm.dto.model.organization.OrganizationSummaryList;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.brain.client.ConfigurationClient;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.ClientScanType;
import com.telralix.insight.scan.module.model.Module;
import com.telralix.nexus.api.exception.IqClientException;
import com.telralix.nexus.api.iq.ApplicationPolicyEvaluation;
import com.telralix.nexus.api.iq.ApplicationSummary;
import com.telralix.nexus.api.iq.Context;
import com.telralix.nexus.api.iq.OrganizationSummary;
import com.telralix.nexus.api.iq.ProprietaryConfig;
import com.telralix.nexus.api.iq.Stage;
import com.telralix.nexus.api.iq.internal.InternalIqClient;
import com.telralix.nexus.api.iq.scan.ScanResult;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;

public class DefaultIqClient
        implements InternalIqClient
{
  /**
   * May be null. addOrUpdateSourceControl then does nothing, and no policy evaluator is built. The
   * methods that call it directly have no null guard.
   */
  private final RestClientFactory.RestClient restClient;

  private final ConfigurationClient configurationClient;

  /**
   * Null unless both a REST client and a report client factory were supplied. In that case
   * evaluation and report links throw the not-configured exception.
   */
  private final PolicyEvaluator policyEvaluator;

  private final ScannerFactory scannerFactory;

  /**
   * Handed unchanged to the scanner on every scan.
   */
  private final Optional<String> instanceId;

  /**
   * An empty Optional turns off all logging here and makes ModuleReader build its ModuleIoManager
   * without a logger.
   */
  private final Optional<Logger> log;

  public DefaultIqClient(ConfigurationClient configurationClient,
                  ScannerFactory scannerFactory,
                  RestClientFactory.RestClient restClient,
                  ReportClientFactory reportClientFactory,
                  final Optional<Logger> log,
                  final Optional<String> instanceId)
  {
    this.restClient = restClient;
    this.scannerFactory = scannerFactory;
    this.configurationClient = configurationClient;
    this.instanceId = instanceId;
    this.log = log;
    // PolicyEvaluator needs both collaborators, so if either is missing, evaluation becomes
    // unavailable instead of construction failing.
    if (restClient != null && reportClientFactory != null) {
      this.policyEvaluator = new PolicyEvaluator(restClient, reportClientFactory);
    }
    else {
      this.policyEvaluator = null;
    }
  }

  @Override
  public boolean verifyOrCreateApplication(final String applicationPublicId) throws IqClientException {
    // Passes a null organization id on to the configuration client as-is.
    return verifyOrCreateApplication(applicationPublicId, null);
  }

  @Override
  public boolean verifyOrCreateApplication(final String applicationPublicId, final String organizationId)
          throws IqClientException
  {
    if (configurationClient == null) {
      // throwServerNotConfiguredException always throws, so the call below is never reached with a
      // null client.
      throwServerNotConfiguredException();
    }
    try {
      return configurationClient.verifyOrCreateApplication(applicationPublicId, organizationId);
    }
    catch (IOException e) {
      // The message depends on the cause: an HTTP 404 gets a dedicated message, and any other
      // IOException gets a generic one.
      throw new IqClientException(getVerifyOrCreateApplicationErrorMessage(e), e);
    }
  }

  @Override
  public void validateServerVersion(final String minimalServerVersionRequired) throws IqClientException {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      configurationClient.validateServerVersion(minimalServerVersionRequired);
    }
    catch (IOException e) {
      throw new IqClientException("Could not validate the IQ Server version.", e);
    }
  }

  @Override
  public List<ApplicationSummary> getApplicationsForApplicationEvaluation() throws IqClientException {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      ApplicationSummaryList applicationSummaryList = configurationClient.getApplicationsForApplicationEvaluation();

      return toApplicationSummaryList(applicationSummaryList);
    }
    catch (IOException e) {
      throw new IqClientException("Could not retrieve list of applications from IQ Server", e);
    }
  }

  @Override
  public List<ApplicationSummary> getApplicationsForApplicationEvaluation(final String organizationId)
      throws IqClientException
  {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      // The organization id is only forwarded. Filtering by organization is left to the
      // configuration client.
      ApplicationSummaryList applicationSummaryList = configurationClient.getApplicationsForApplicationEvaluation(organizationId);
      return toApplicationSummaryList(applicationSummaryList);
    }
    catch (IOException e) {
      String message = String.format(
          "Could not retrieve list of applications from IQ Server for organization with id %s",
          organizationId
      );
      throw new IqClientException(message, e);
    }
  }

  /**
   * Copies only the id, public id and name of each server summary, keeping server order. An empty
   * server list yields an empty mutable ArrayList.
   */
  private List<ApplicationSummary>
  toApplicationSummaryList(final ApplicationSummaryList applicationSummaryList)
  {
    List<ApplicationSummary> applicationsList = new ArrayList<>();
    for (com.telralix.clm.dto.model.application.ApplicationSummary summary : applicationSummaryList.getApplicationSummaries()) {
      applicationsList.add(new ApplicationSummary(summary.getId(), summary.getPublicId(), summary.getName()));
    }
    return applicationsList;
  }

  @Override
  public List<OrganizationSummary> getOrganizationsForApplicationEvaluation() throws IqClientException {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      OrganizationSummaryList organizationSummaryList = configurationClient.getOrganizationsForApplicationEvaluation();

      List<OrganizationSummary> organizationsList = new ArrayList<>();
      // Keeps only id and name, in the order the server returned them.
      for (com.telralix.clm.dto.model.organization.OrganizationSummary summary : organizationSummaryList.getOrganizationSummaries()) {
        organizationsList.add(new OrganizationSummary(summary.getId(), summary.getName()));
      }
      return organizationsList;
    }
    catch (IOException e) {
      throw new IqClientException("Could not retrieve list of organizations from IQ Server", e);
    }
  }

  @Override
  public List<Stage> getLicensedStages(final Context context) throws IqClientException {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      // The API Context is mapped to the configuration client's Context by constant name before
      // the request.
      List<com.telralix.clm.dto.model.policy.Stage> licensedStages =
              configurationClient.getLicensedStages(translateContext(context));

      List<Stage> results = new ArrayList<>();
      for (com.telralix.clm.dto.model.policy.Stage stage : licensedStages) {
        results.add(new Stage(stage.getStageTypeId(), stage.getStageName()));
      }
      return results;
    }
    catch (IOException e) {
      throw new IqClientException("Could not retrieve list of stages from IQ Server", e);
    }
  }

  /**
   * Depends on both enums sharing constant names. valueOf throws IllegalArgumentException for a
   * name the other enum lacks, and a null context throws NullPointerException on name().
   */
  private ConfigurationClient.Context translateContext(final Context context) {
    return ConfigurationClient.Context.valueOf(context.name());
  }

  @Override
  public ProprietaryConfig getProprietaryConfigForApplicationEvaluation(final String appId) throws IqClientException {
    if (configurationClient == null) {
      throwServerNotConfiguredException();
    }
    try {
      com.telralix.clm.dto.model.ProprietaryConfig iqProprietaryConfig =
              configurationClient.getProprietaryConfigForApplicationEvaluation(appId);
      // Only the packages and regexes carry over into the API's ProprietaryConfig.
      return new ProprietaryConfig(iqProprietaryConfig.getPackages(), iqProprietaryConfig.getRegexes());
    }
    catch (IOException e) {
      throw new IqClientException("Could not retrieve proprietary config for application: " + appId +
                                          " from IQ Server", e);
    }
  }

  @Override
  public Set<String> getLicensedFeatures() throws IOException {
    // Uses the REST client directly and lets IOException propagate without wrapping it.
    return restClient.getLicensedFeatures();
  }

  @Override
  public ScanResult scan(final String appId,
                         final ProprietaryConfig proprietaryConfig,
                         final Properties config,
                         final List<File> targets)
          throws IqClientException
  {
    // Shortest overload: no module indexes, no base directory and no environment variables. It
    // ends up passing an empty licensed-feature set.
    return scan(appId, proprietaryConfig, config, targets, Collections.emptyList(), null, null);
  }

  @Override
  public ScanResult scan(final String appId,
                         final ProprietaryConfig proprietaryConfig,
                         final Properties config,
                         final List<File> targets,
                         final List<File> moduleIndexes,
                         final File baseDirectory)
          throws IqClientException
  {
    // A null envVars map reaches the scanner unchanged.
    return scan(appId, proprietaryConfig, config, targets, moduleIndexes, baseDirectory, null);
  }

  @Override
  public ScanResult scan(final String appId,
                         final ProprietaryConfig proprietaryConfig,
                         final Properties config,
                         final List<File> targets,
                         final List<File> moduleIndexes,
                         final File baseDirectory,
                         final Map<String, String> envVars)
          throws IqClientException
  {
    try {
      // Builds a new ModuleReader and reads every module index file before scanning starts. A read
      // failure is reported with the same message as a scan failure.
      final List<Module> modules = ModuleReader.Factory.getModuleReader(log).getModules(moduleIndexes);
      // No licensed features are known on this path, so the scanner gets an empty set.
      return scan(appId, proprietaryConfig, config, targets, baseDirectory, envVars, Collections.emptySet(), modules);
    }
    catch (IOException e) {
      throw new IqClientException("Could not scan application: " + appId + " with targets: " + targets, e);
    }
  }

  @Override
  public ScanResult scan(final String appId,
                         final ProprietaryConfig proprietaryConfig,
                         final Properties config,
                         final List<File> targets,
                         final List<File> moduleIndexes,
                         final File baseDirectory,
                         final Map<String, String> envVars,
                         final Set<String> licensedFeatures)
          throws IqClientException
  {
    try {
      final List<Module> modules = ModuleReader.Factory.getModuleReader(log).getModules(moduleIndexes);
      // Same as the overload above, except that the caller's licensed features reach the scanner.
      return scan(appId, proprietaryConfig, config, targets, baseDirectory, envVars, licensedFeatures, modules);
    }
    catch (IOException e) {
      throw new IqClientException("Could not scan application: " + appId + " with targets: " + targets, e);
    }
  }

  @Override
  public ScanResult scan(final String appId,
                         final ProprietaryConfig proprietaryConfig,
                         final Properties config,
                         final List<File> targets,
                         final File baseDirectory,
                         final Map<String, String> envVars,
                         final Set<String> licensedFeatures,
                         final List<Module> modules)
          throws IqClientException
  {
    // Logs before the try so that the finally block's finish message always pairs with it.
    log.ifPresent(logger -> logger.info("{} Scanning application {}.", getFormatedCurrentDateTime(), appId));
    try {
      // Caller properties are applied after the proprietary ones, so the caller wins on a shared
      // key. For example, if both define key k, scanConfig keeps config's value for k.
      Properties scanConfig = proprietaryConfig.toProperties();
      scanConfig.putAll(config);

      // A new scanner comes from the factory for each scan. A null base directory becomes
      // Optional.empty().
      ScanResult scanResult = scannerFactory.getScanner(log)
        .scan(scanConfig,
            targets,
            Optional.ofNullable(baseDirectory),
            instanceId,
            envVars,
            modules,
            licensedFeatures);
      // The scan file is only scheduled for deletion at JVM exit, so it stays on disk for a later
      // evaluateApplication in the same process.
      scanResult.getScanFile().deleteOnExit();

      return scanResult;
    }
    catch (IOException e) {
      throw new IqClientException("Could not scan application: " + appId + " with targets: " + targets, e);
    }
    finally {
      // Runs on success and on failure, including when the scanner throws an unchecked exception.
      log.ifPresent(logger -> logger.info("{} Finished scanning application {}.",
                                         getFormatedCurrentDateTime(), appId));
    }
  }

  /**
   * Centralises the null guard so that callers get IqClientException instead of a
   * NullPointerException.
   */
  private PolicyEvaluator getPolicyEvaluator() throws IqClientException {
    if (policyEvaluator == null) {
      throwServerNotConfiguredException();
    }
    return policyEvaluator;
  }

  @Override
  public ApplicationPolicyEvaluation evaluateApplication(final String appId,
                                                         final String stageId,
                                                         final ScanResult scanResult)
          throws IqClientException
  {
    return evaluateApplication(appId, stageId, scanResult, null);
  }

  @Override
  public ApplicationPolicyEvaluation evaluateApplication(final String appId,
                                                         final String stageId,
                                                         final ScanResult scanResult,
                                                         final File baseDirectory)
          throws IqClientException
  {
    return evaluateApplication(appId, stageId, scanResult, baseDirectory, null);
  }

  @Override
  public ApplicationPolicyEvaluation evaluateApplication(final String appId,
                                                         final String stageId,
                                                         final ScanResult scanResult,
                                                         final File baseDirectory,
                                                         final File resultFile)
          throws IqClientException
  {
    if (policyEvaluator == null) {
      throwServerNotConfiguredException();
    }

    // Pairs the scan file with whether the scan carries third-party content, the form
    // PolicyEvaluator consumes.
    ClientScanResult clientScanResult =
        new ClientScanResult(scanResult.getScanFile(), scanResult.getScan().hasThirdPartyScanContent());

    log.ifPresent(
        logger -> logger.info("{} Evaluating application {} for stage {}.", getFormatedCurrentDateTime(), appId, stageId)
    );
    try {
      // The client scan type is fixed here. resultFile is null when reached through the shorter
      // overloads.
      return policyEvaluator.evaluateApplication(clientScanResult, appId, ClientScanType.SONATYPE, stageId, resultFile);
    }
    finally {
      // Logged even when evaluation throws, so every start message has a finish message.
      log.ifPresent(logger -> logger.info("{} Finished evaluating application {} for stage {}.", getFormatedCurrentDateTime(), appId, stageId)
      );
    }
  }

  @Override
  public ApplicationPolicyEvaluation evaluateApplication(final String appId,
                                                         final Properties config,
                                                         final List<File> targets,
                                                         final String stageId)
      throws IqClientException
  {
    // Delegates without a base directory.
    return evaluateApplication(appId, config, targets, null, stageId);
  }

  @Override
  public ApplicationPolicyEvaluation evaluateApplication(final String appId,
                                                         final Properties config,
                                                         final List<File> targets,
                                                         final File baseDirectory,
                                                         final String stageId)
      throws IqClientException
  {
    // The steps must run in order: the server's proprietary config feeds the scan, and the scan
    // result feeds evaluation. A failure in any step throws before the later steps run.
    ProprietaryConfig proprietaryConfig = getProprietaryConfigForApplicationEvaluation(appId);
    ScanResult scanResult = scan(appId, proprietaryConfig, config, targets, Collections.emptyList(), baseDirectory);
    return evaluateApplication(appId, stageId, scanResult, baseDirectory);
  }

  /**
   * Always throws. Callers put it under a null check and rely on it never returning normally.
   */
  private void throwServerNotConfiguredException() throws IqClientException {
    throw new IqClientException("IQ Server was not configured by builder");
  }

  /**
   * Chooses the message from the cause's HTTP status. A 404 from the application endpoint is read
   * as the server lacking automatic application creation.
   */
  private String getVerifyOrCreateApplicationErrorMessage(Throwable e) {
    if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404) {
      return "IQ Server is missing Auto App Creation. Supported IQ Server versions are 1.45.0 or newer.";
    }
    else {
      return "Could not verify application public id from IQ Server";
    }
  }

  @Override
  public void addOrUpdateSourceControl(final String applicationPublicId, final String repoUrl) {
    // Delegates with no repository path.
    addOrUpdateSourceControl(applicationPublicId, repoUrl, null);
  }

  @Override
  public void addOrUpdateSourceControl(final String applicationPublicId,
                                       final String repoUrl,
                                       final String repositoryPath)
  {
    // A missing REST client or repository URL makes the call a no-op, not an error.
    if (restClient == null || repoUrl == null) {
      return;
    }
    try {
      log.ifPresent(
          logger -> logger.info("Amending source control record for application with id: {} with discovered Repository URL: {}",
                                applicationPublicId, repoUrl)
      );
      restClient.addOrUpdateSourceControlRecord(applicationPublicId, repoUrl, repositoryPath);
    }
    catch (Exception e) {
      log.ifPresent(logger -> logger.debug("Could not add or update the source control record: {}", e.getMessage(), e));
    }
  }

  private String getFormatedCurrentDateTime() {
    // A new formatter is built on each call. The output has millisecond precision and an XXX
    // offset, which prints a zero offset as Z.
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(ZonedDateTime.now());
  }

  @Override
  public String getReportLink(String applicationId, String scanId) throws IqClientException
  {
    // Goes through getPolicyEvaluator, so a missing evaluator throws the not-configured exception
    // instead of a NullPointerException.
    return getPolicyEvaluator().getReportLink(applicationId, scanId);
  }

  @Override
  public PolicyEvaluationPollingResult evaluatePolicy(
      final String appId, final String stageId, final ClientScanResult clientScanResult, final ClientScanType clientScanType)
          throws IqClientException
  {
    try {
      // Calls the REST client directly, bypassing policyEvaluator. Only IOException is wrapped.
      return restClient.evaluatePolicy(appId, stageId, clientScanResult, clientScanType);
    }
    catch (IOException e) {
      throw new IqClientException("Could not evaluate policy for application with id " + appId, e);
    }
  }

  @Override
  public ComponentWithSignaturesList getVulnerableComponentsWithSignatures(final String applicationId, final String scanId)
          throws IqClientException
  {
    try {
      // Same pattern: a direct REST call whose IOException is wrapped with the application id in
      // the message.
      return restClient.getVulnerableComponentsWithSignatures(applicationId, scanId);
    }
    catch (IOException e) {
      throw new IqClientException("Could not receive vulnerable components with signatures for application with id " + applicationId, e);
    }
  }

  @Override
  public PolicyEvaluationResult importReachabilityAnalysis(
      final String applicationId, final String scanId, final VulnerabilitySignatureAnalysisDTO analysisDTO)
          throws IqClientException
  {
    try {
      // Returns the server's policy evaluation result after importing the analysis for the given
      // scan.
      return restClient.importReachabilityAnalysis(applicationId, scanId, analysisDTO);
    }
    catch (IOException e) {
      throw new IqClientException("Could not import reachability analysis for application with id " + applicationId, e);
    }
  }
}
