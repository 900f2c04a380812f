package com.telralix.clm.dto.model.policy;

/**
 * A policy evaluation stage licensed on IQ Server, such as build or release.
 */
public class Stage {

    private String stageTypeId;

    private String stageName;

    public String getStageTypeId() {
        return stageTypeId;
    }

    public String getStageName() {
        return stageName;
    }
}
