/* Stand-in for Artifactory's repository service handed to plug-ins: only the members called. */
package org.artifactory.repo;

import java.util.List;

public interface Repositories {

    List<String> getLocalRepositories();

    List<String> getRemoteRepositories();

    RepositoryConfiguration getRepositoryConfiguration(String repoKey);
}
