package com.telralix.nexus.api.iq.internal;

import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.PolicyEvaluationResult;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.scan.model.ClientScanResult;
import com.telralix.insight.scan.model.ClientScanType;
import com.telralix.insight.scan.module.model.Module;
import com.telralix.nexus.api.exception.IqClientException;
import com.telralix.nexus.api.iq.ApplicationPolicyEvaluation;
import com.telralix.nexus.api.iq.IqClient;
import com.telralix.nexus.api.iq.ProprietaryConfig;
import com.telralix.nexus.api.iq.scan.ScanResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Extends IqClient with calls that take scan-model and policy DTOs directly. Failures surface as
 * IqClientException, except getLicensedFeatures (IOException) and addOrUpdateSourceControl (no
 * checked exception).
 */
public interface InternalIqClient extends IqClient {

  /**
   * Keyed by the public application id; the result has the type the scan overloads take as their
   * proprietaryConfig argument.
   */
  ProprietaryConfig getProprietaryConfigForApplicationEvaluation(final String publicApplicationId)
      throws IqClientException;

  /**
   * Unlike the other calls, this reports failure as IOException, so callers need a separate catch
   * for it.
   */
  Set<String> getLicensedFeatures() throws IOException;

  /**
   * The scan overloads grow by optional inputs in a fixed order: module index files and a base
   * directory, then environment variables, then licensed features.
   */
  ScanResult scan(String applicationId,
                  final ProprietaryConfig proprietaryConfig,
                  final Properties config,
                  final List<File> applicationFiles)
      throws IqClientException;

  ScanResult scan(String applicationId,
                  final ProprietaryConfig proprietaryConfig,
                  final Properties config,
                  final List<File> applicationFiles,
                  final List<File> moduleIndexes,
                  File baseDirectory)
      throws IqClientException;

  ScanResult scan(String applicationId,
                  final ProprietaryConfig proprietaryConfig,
                  final Properties config,
                  final List<File> applicationFiles,
                  final List<File> moduleIndexes,
                  File baseDirectory,
                  final Map<String, String> envVars)
      throws IqClientException;

  ScanResult scan(String publicApplicationId,
                  final ProprietaryConfig proprietaryConfig,
                  final Properties config,
                  final List<File> applicationFiles,
                  final List<File> moduleIndexes,
                  File baseDirectory,
                  final Map<String, String> envVars,
                  final Set<String> licensedFeatures)
      throws IqClientException;

  /**
   * Takes modules already read in place of the module index files.
   */
  ScanResult scan(String publicApplicationId,
                  ProprietaryConfig proprietaryConfig,
                  Properties config,
                  List<File> applicationFiles,
                  File baseDirectory,
                  Map<String, String> envVars,
                  Set<String> licensedFeatures,
                  List<Module> modules)
      throws IqClientException;

  /**
   * The evaluation overloads add a base directory, then a file the result is written to.
   */
  ApplicationPolicyEvaluation evaluateApplication(String applicationId,
                                                  String stageIdString,
                                                  ScanResult scanResult)
      throws IqClientException;

  ApplicationPolicyEvaluation evaluateApplication(String applicationId,
                                                  String stageIdString,
                                                  ScanResult scanResult,
                                                  File baseDirectory)
      throws IqClientException;

  /**
   * The base directory comes before the result file, so the two File arguments are easy to swap
   * by mistake.
   */
  ApplicationPolicyEvaluation evaluateApplication(String applicationId,
                                                  String stageIdString,
                                                  ScanResult scanResult,
                                                  File baseDirectory,
                                                  File resultFile)
      throws IqClientException;

  /**
   * Adds the application public id and source control information to IQ
   *
   * @param applicationId    Public id of the application
   * @param sourceControlUrl The URL containing the source control information
   */
  void addOrUpdateSourceControl(String applicationId, String sourceControlUrl);

  /**
   * Same as the two-argument form, plus a path within the source control location.
   */
  void addOrUpdateSourceControl(String applicationId, String sourceControlUrl, String sourceControlPath);

  String getReportLink(String applicationId, String scanId) throws IqClientException;

  /**
   * Evaluate policy - similar to application evaluation.
   */
  PolicyEvaluationPollingResult evaluatePolicy(final String publicApplicationId,
                                               final String stageIdString,
                                               final ClientScanResult clientScanResult,
                                               ClientScanType type)
      throws IqClientException;

  /**
   * Gets vulnerable component signatures
   */
  ComponentWithSignaturesList getVulnerableComponentsWithSignatures(String publicApplicationId,
                                                                    String evaluationId)
      throws IqClientException;

  /**
   * Imports reachability analysis results
   */
  PolicyEvaluationResult importReachabilityAnalysis(String publicApplicationId,
                                                    String scanId,
                                                    VulnerabilitySignatureAnalysisDTO signatureAnalysisDTO)
      throws IqClientException;
}
