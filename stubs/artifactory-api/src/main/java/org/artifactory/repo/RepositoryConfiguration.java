/* Stand-in for Artifactory's repository configuration: only the members called. */
package org.artifactory.repo;

public interface RepositoryConfiguration {

    /** The repository key (its name). */
    String getKey();

    /** "local" or "remote". */
    String getType();

    /** The package type, such as "maven" or "npm". */
    String getPackageType();
}
