/*
 * Recording status whose inherited info is exposed as WorkTimeRecordingInfo.
 */
package com.fenverex.timr.teamtracking.json.model;

import java.io.Serializable;

public class WorkTimeRecordingStatus extends RecordingStatus implements Serializable 
{
	private static final long serialVersionUID = -3746173379248651856L;
	
	@Override
	public WorkTimeRecordingInfo getInfo()
	{
		// The cast throws ClassCastException if info holds any other type.
		return (WorkTimeRecordingInfo)info;
	}
	
	public void setInfo(WorkTimeRecordingInfo workTimeRecordingInfo)
	{
		this.info = workTimeRecordingInfo;
	}

}
