package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

/**
 * A stored status: id is the _id of its row, reference the _id of the paired row (original or
 * work copy).
 */
public class ProjectTimeRecordingStatusWithId extends ProjectTimeRecordingStatus implements Serializable {

	private static final long serialVersionUID = -3827508465219201291L;

	private long id;
	private long reference;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReference(long reference) {
		this.reference = reference;
	}
}
