/*
 * Base fragment that reports its own start and stop to the New Relic ApplicationStateMonitor as
 * activity start and stop, and ignores the trace the agent hands in. RecordingActivity checks for
 * this type before asking for unsaved changes.
 */
package com.fenverex.timr.teamtracking.baseclasses;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public abstract class RunningFragment extends Fragment implements TraceFieldInterface {

	// Trace is supplied by the New Relic agent and not used here
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	@Override
	public void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
	
}
