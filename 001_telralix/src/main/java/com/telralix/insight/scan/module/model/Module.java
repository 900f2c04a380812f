package com.telralix.insight.scan.module.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A build module as its module index file (module.xml) describes it: its id, path and the
 * components it depends on.
 */
public class Module {

    public static final String FORMAT_VERSION = "1.0";

    private String formatVersion = FORMAT_VERSION;

    private String id;

    private String pathname;

    @JacksonXmlElementWrapper(localName = "dependencies")
    @JacksonXmlProperty(localName = "dependency")
    private List<ComponentIdentifier> dependencies = new ArrayList<>();

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getId() {
        return id;
    }

    public String getPathname() {
        return pathname;
    }

    public List<ComponentIdentifier> getDependencies() {
        return dependencies;
    }
}
