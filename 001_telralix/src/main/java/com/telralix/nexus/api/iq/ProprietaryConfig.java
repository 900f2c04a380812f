package com.telralix.nexus.api.iq;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * An application's proprietary packages and regular expressions, which a scan hands on to IQ
 * Server so that matching components are not taken for third-party ones.
 */
public class ProprietaryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PACKAGES_PROPERTY = "proprietary.packages";

    public static final String REGEXES_PROPERTY = "proprietary.regexes";

    private final List<String> packages;

    private final List<String> regexes;

    public ProprietaryConfig(final List<String> packages, final List<String> regexes) {
        this.packages = packages;
        this.regexes = regexes;
    }

    public List<String> getPackages() {
        return packages;
    }

    public List<String> getRegexes() {
        return regexes;
    }

    /**
     * The packages and the regexes, one per line, under their property names; an empty list is
     * left out.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        if (packages != null && !packages.isEmpty()) {
            properties.setProperty(PACKAGES_PROPERTY, String.join("\n", packages));
        }
        if (regexes != null && !regexes.isEmpty()) {
            properties.setProperty(REGEXES_PROPERTY, String.join("\n", regexes));
        }
        return properties;
    }
}
