package com.telralix.nexus.api.iq;

import java.io.Serializable;

/**
 * A policy evaluation stage: its id (such as "build") and its display name.
 */
public class Stage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String stageTypeId;

    private final String stageName;

    public Stage(final String stageTypeId, final String stageName) {
        this.stageTypeId = stageTypeId;
        this.stageName = stageName;
    }

    public String getStageTypeId() {
        return stageTypeId;
    }

    public String getStageName() {
        return stageName;
    }
}
