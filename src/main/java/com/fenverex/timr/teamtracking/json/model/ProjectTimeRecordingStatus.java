/*
 * Narrows the shared info field to ProjectTimeRecordingInfo. getInfo casts it, so it throws
 * ClassCastException if setRecordingInfo stored another subtype.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class ProjectTimeRecordingStatus extends RecordingStatus implements
        Serializable {

    private static final long serialVersionUID = 314121217096001046L;

    public ProjectTimeRecordingInfo getInfo() {
        return (ProjectTimeRecordingInfo)info;
    }

    public void setInfo(ProjectTimeRecordingInfo info) {
        this.info = info;
    }
}
