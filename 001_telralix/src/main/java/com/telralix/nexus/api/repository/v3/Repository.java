package com.telralix.nexus.api.repository.v3;

/**
 * A repository of the server: its name, format (such as maven2 or raw), type (hosted, proxy,
 * group) and URL.
 */
public class Repository {

    private String name;

    private String format;

    private String type;

    private String url;

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
