package com.telralix.clm.dto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The proprietary packages and regular expressions IQ Server holds for an application.
 */
public class ProprietaryConfig {

    private List<String> packages = new ArrayList<>();

    private List<String> regexes = new ArrayList<>();

    public List<String> getPackages() {
        return packages;
    }

    public List<String> getRegexes() {
        return regexes;
    }
}
