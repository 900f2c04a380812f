package com.telralix.nexus.api.iq;

import com.telralix.nexus.api.exception.IqClientException;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Client for integration with IQ server.
 *
 * Methods in this interface throw {@link IqClientException}
 * if client encounters any errors communicating with IQ server.
 *
 * This API could be initialised in two contexts: {@link Context#CI CI}
 * or {@link Context#CLI CLI}. CI is default. Context could be set when
 * initialising API.
 *
 */
public interface IqClient
{
  /**
   * Retrieve list of applications from corresponding to this organization
   * which licensed application was known.
   *
   * @return list of applications
   */
  List<ApplicationSummary> getApplicationsForApplicationEvaluation() throws IqClientException;

  /**
   * Retrieve list of applications from corresponding organization in Sonatype CLM
   * which licensed application was known.
   *
   * @param organizationId public id of the organization
   * @return list of applications
   */
  List<ApplicationSummary> getApplicationsForApplicationEvaluation(String organizationId) throws IqClientException;

  /**
   * Retrieve list of organizations which licensed application was known.
   *
   * @return list of organizations
   */
  List<OrganizationSummary> getOrganizationsForApplicationEvaluation() throws IqClientException;

  /**
   * Confirms that the internal application ID matches the passed in value, or creates it if it doesn't exist.
   *
   * Applications are created in the root organization.
   *
   * @param applicationPublicId public ID of application
   * @return true where the application ID matches the application ID existing on the server
   */
  boolean verifyOrCreateApplication(String applicationPublicId) throws IqClientException;

  /**
   * Confirms that the internal application ID matches the passed in value, or creates it if it doesn't exist.
   *
   * Applications are created in the specified organization if it is not present.
   *
   * @param applicationPublicId public ID of application
   * @param organizationId REQUIRED for CI context, public ID of organization in which application will be created
   * @return true where the application ID matches the application ID existing on the server
   */
  boolean verifyOrCreateApplication(String applicationPublicId, String organizationId) throws IqClientException;

  /**
   * Validates that the server is compatible with this client version.
   *
   * @param serverVersion the server version to be validated
   */
  void validateServerVersion(String serverVersion) throws IqClientException;

  /**
   * Retrieve list of stages licensed by user for specified context
   *
   * @param context Context for which to lookup stages
   * @return list of stage identifiers
   */
  List<Stage> getLicensedStages(Context context) throws IqClientException;

  /**
   * Evaluate application with specified scan targets
   *
   * @param applicationPublicId   public ID of application
   * @param config                scan configuration properties
   * @param scanTargets           set of application path names to scan
   * @param stage                 specific stage to evaluate the application against, if null, default is used
   *
   * @return application policy evaluation results
   */
  ApplicationPolicyEvaluation evaluateApplication(
      String applicationPublicId,
      Properties config,
      List<File> scanTargets,
      String stage) throws IqClientException;

  /**
   * Evaluate application with specified scan targets, recording their paths relative to the
   * supplied base directory
   *
   * @param applicationPublicId   public ID of application
   * @param config                scan configuration properties
   * @param scanTargets           set of application path names to scan
   * @param baseDirectory         directory the scanned file paths are relative to
   * @param stage                 specific stage to evaluate the application against, if null, default is used
   *
   * @return application policy evaluation results
   */
  ApplicationPolicyEvaluation evaluateApplication(
      String applicationPublicId,
      Properties config,
      List<File> scanTargets,
      File baseDirectory,
      String stage) throws IqClientException;
}
