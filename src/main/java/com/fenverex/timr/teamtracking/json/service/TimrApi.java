/*
 * Declares the client's calls to the time-tracking server: authentication and refresh, setup and
 * push registration, recording for work time, project time, both together and drive logs, task
 * creation, filtering and report download. Each recording method takes an info or pausing-info
 * object and returns the matching status type, so the caller reads the result of the recording
 * from the return value. Every method declares AuthenticationException, so an authentication
 * failure must be handled on every call, not only on authenticate and refresh. The interface fixes
 * no call order itself, and only the addTask documentation requires authentication first.
 */
package com.fenverex.timr.teamtracking.json.service;

import com.fenverex.timr.teamtracking.json.model.AddTaskException;
import com.fenverex.timr.teamtracking.json.model.AddTaskResponse;
import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.AuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.model.DriveLog;
import com.fenverex.timr.teamtracking.json.model.DriveLogCriteria;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.FilterException;
import com.fenverex.timr.teamtracking.json.model.ProjectTime;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.PushAuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.PushException;
import com.fenverex.timr.teamtracking.json.model.PushRegistrationInfo;
import com.fenverex.timr.teamtracking.json.model.RecordingException;
import com.fenverex.timr.teamtracking.json.model.ReportingException;
import com.fenverex.timr.teamtracking.json.model.SetupWizardInfo;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.TimrException;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTime;
import com.fenverex.timr.teamtracking.json.model.WorkTimeAndProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;

import java.util.List;

public interface TimrApi
{
	/**
	 * authenticate and refresh take the same DeviceInformation and return the same
	 * AuthenticationResponse type; nothing in their signatures tells them apart, so the
	 * implementation decides how refresh differs.
	 */
	public AuthenticationResponse authenticate(DeviceInformation deviceInformation) throws AuthenticationException;
	
	public AuthenticationResponse refresh(DeviceInformation deviceInformation) throws AuthenticationException;
	
	/**
	 * Reports a general TimrException rather than a feature-specific one, and answers with an
	 * AuthenticationResponse rather than a recording status.
	 */
	public AuthenticationResponse saveSetupWizardInfo(SetupWizardInfo setupWizardInfo) throws TimrException, AuthenticationException;
	
	/**
	 * Push registration returns its own PushAuthenticationResponse, separate from the
	 * AuthenticationResponse of the calls above, and push-specific failures arrive as
	 * PushException.
	 */
	public PushAuthenticationResponse registerDeviceForPush(PushRegistrationInfo pushRegistrationInfo) throws AuthenticationException, PushException;
	
	/**
	 * In the work-time group, create, start, stop, update and delete take a WorkTimeRecordingInfo,
	 * while pause and resume take a WorkTimePausingInfo. All seven return WorkTimeRecordingStatus,
	 * whose getInfo returns the info already cast to WorkTimeRecordingInfo.
	 */
	public WorkTimeRecordingStatus createWorkTimeRecord(WorkTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkTimeRecordingStatus startWorkTimeRecording(WorkTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public WorkTimeRecordingStatus stopWorkTimeRecording(WorkTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkTimeRecordingStatus updateWorkTimeRecording(WorkTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkTimeRecordingStatus deleteWorkTimeRecording(WorkTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	/**
	 * Pausing needs its own input type, so the caller must build a WorkTimePausingInfo rather than
	 * reuse the recording info passed to the calls above.
	 */
	public WorkTimeRecordingStatus pauseWorkTimeRecording(WorkTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkTimeRecordingStatus resumeWorkTimeRecording(WorkTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	/**
	 * The project-time group mirrors the work-time group call for call, using
	 * ProjectTimeRecordingInfo, ProjectTimePausingInfo and ProjectTimeRecordingStatus in place of
	 * the work-time types.
	 */
	public ProjectTimeRecordingStatus createProjectTimeRecord(ProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public ProjectTimeRecordingStatus startProjectTimeRecording(ProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public ProjectTimeRecordingStatus stopProjectTimeRecording(ProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public ProjectTimeRecordingStatus updateProjectTimeRecording(ProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public ProjectTimeRecordingStatus deleteProjectTimeRecording(ProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public ProjectTimeRecordingStatus pauseProjectTimeRecording(ProjectTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public ProjectTimeRecordingStatus resumeProjectTimeRecording(ProjectTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	/**
	 * Tries to add a {@link com.fenverex.timr.teamtracking.json.model.Task} at the server.
	 *
	 * @param task a new task that should be added to the server
	 * @return {@link com.fenverex.timr.teamtracking.json.model.AddTaskResponse}
	 * @throws AddTaskException if task can't be inserted due to a known reason
	 * @throws AuthenticationException thrown when the client was not successfully authenticated before doing this request
	 */
	AddTaskResponse addTask(Task task) throws AddTaskException, AuthenticationException;

	/**
	 * In the combined group, the input bundles one work-time and one project-time recording info
	 * and the result pairs the two statuses, so one call acts on both kinds. The model class lets
	 * either half of the input stay null.
	 */
	public WorkAndProjectTimeRecordingStatus createWorkAndProjectTimeRecord(WorkTimeAndProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkAndProjectTimeRecordingStatus startWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public WorkAndProjectTimeRecordingStatus stopWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public WorkAndProjectTimeRecordingStatus updateWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;

	public WorkAndProjectTimeRecordingStatus deleteWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	/**
	 * Combined pause and resume take WorkAndProjectTimePausingInfo, the pair of work-time and
	 * project-time pausing infos, rather than the combined recording info.
	 */
	public WorkAndProjectTimeRecordingStatus pauseWorkAndProjectTimeRecording(WorkAndProjectTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public WorkAndProjectTimeRecordingStatus resumeWorkAndProjectTimeRecording(WorkAndProjectTimePausingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	/**
	 * The drive-log group has create, start, stop, update and delete but no pause or resume,
	 * unlike the work-time and project-time groups.
	 */
	public DriveLogRecordingStatus createDriveLogRecord(DriveLogRecordingInfo recordingInfo) throws RecordingException, AuthenticationException;
	
	public DriveLogRecordingStatus startDriveLogRecording(DriveLogRecordingInfo info) throws RecordingException, AuthenticationException;

	public DriveLogRecordingStatus stopDriveLogRecording(DriveLogRecordingInfo info) throws RecordingException, AuthenticationException;

	public DriveLogRecordingStatus updateDriveLogRecording(DriveLogRecordingInfo info) throws RecordingException, AuthenticationException;
	
	public DriveLogRecordingStatus deleteDriveLogRecording(DriveLogRecordingInfo info) throws RecordingException, AuthenticationException;
	
	/**
	 * Each filter call takes the criteria type of its own kind and returns a List of matching
	 * entries, and a failed query is reported as FilterException.
	 */
	public List<WorkTime> filterWorkTimes(WorkTimeCriteria criteria) throws FilterException, AuthenticationException;

	public List<ProjectTime> filterProjectTimes(ProjectTimeCriteria criteria) throws FilterException, AuthenticationException;

	public List<DriveLog> filterDriveLogs(DriveLogCriteria criteria) throws FilterException, AuthenticationException;

	/**
	 * Each report call takes an array of entry ids and returns the report as raw bytes; this
	 * interface does not fix the content format.
	 */
	public byte[] getWorkTimeReport(Long[] ids) throws ReportingException, AuthenticationException;

	public byte[] getProjectTimeReport(Long[] ids) throws ReportingException, AuthenticationException;

	public byte[] getDriveLogReport(Long[] ids) throws ReportingException, AuthenticationException;

}
