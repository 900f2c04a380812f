package com.telralix.clm.dto.model.application;

import java.util.ArrayList;
import java.util.List;

/**
 * IQ Server's answer to a request for applications.
 */
public class ApplicationSummaryList {

    private List<ApplicationSummary> applicationSummaries = new ArrayList<>();

    public List<ApplicationSummary> getApplicationSummaries() {
        return applicationSummaries;
    }
}
