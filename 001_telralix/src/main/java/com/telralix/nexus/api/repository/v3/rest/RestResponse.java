package com.telralix.nexus.api.repository.v3.rest;

import com.google.gson.Gson;
import com.telralix.nexus.api.repository.v3.ComponentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's JSON answer to a tag, move or delete call, and to a failed call: a status, a
 * message and the components the call touched.
 */
public class RestResponse {

    private static final Gson GSON = new Gson();

    private int status;

    private String message;

    private List<ComponentInfo> components = new ArrayList<>();

    public static RestResponse parseJson(final String json) {
        return GSON.fromJson(json, RestResponse.class);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<ComponentInfo> getComponents() {
        return components;
    }
}
