/*
 * Stand-in for Artifactory as the host that loads the repository-sync plug-in (Artifactory is not
 * served by any registry). It builds the host's Repositories from a file of repositories, one per
 * line as "<key> <local|remote> <package type>" ('#' starts a comment), hands them with a logger,
 * the plug-in version and the firewall.properties path to the plug-in's start, and runs until
 * stopped.
 *
 * Start: java -jar stubs/artifactory-host/target/artifactory-host-stub.jar <repositories file>
 *        <firewall.properties> [plug-in version]
 */
package stub.artifactory;

import com.telralix.iq.artifactory.FirewallPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.artifactory.repo.Repositories;
import org.artifactory.repo.RepositoryConfiguration;
import org.slf4j.LoggerFactory;

public final class ArtifactoryHost implements Repositories {

    private final Map<String, RepositoryConfiguration> repositories = new LinkedHashMap<>();

    ArtifactoryHost(final List<String> lines) {
        for (String line : lines) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length == 3) {
                repositories.put(fields[0], new RepositoryConfiguration() {
                    public String getKey() {
                        return fields[0];
                    }

                    public String getType() {
                        return fields[1];
                    }

                    public String getPackageType() {
                        return fields[2];
                    }
                });
            }
        }
    }

    private List<String> ofType(final String type) {
        List<String> keys = new ArrayList<>();
        repositories.values().stream().filter(r -> r.getType().equals(type)).forEach(r -> keys.add(r.getKey()));
        return keys;
    }

    public List<String> getLocalRepositories() {
        return ofType("local");
    }

    public List<String> getRemoteRepositories() {
        return ofType("remote");
    }

    public RepositoryConfiguration getRepositoryConfiguration(final String repoKey) {
        return repositories.get(repoKey);
    }

    public static void main(final String[] args) throws Exception {
        ArtifactoryHost host = new ArtifactoryHost(Files.readAllLines(new File(args[0]).toPath()));
        FirewallPlugin plugin = new FirewallPlugin(host, LoggerFactory.getLogger("firewall"),
            args.length > 2 ? args[2] : "1.0.0", new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(plugin::close));
        System.out.println("Artifactory stand-in running the firewall plug-in with " + host.repositories.keySet());
        Thread.currentThread().join();
    }
}
