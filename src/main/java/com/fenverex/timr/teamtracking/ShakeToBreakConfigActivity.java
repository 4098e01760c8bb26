package com.fenverex.timr.teamtracking;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calculates the max value of acceleration a user can generate.<br>
 * <br>
 * The calculated max possible value of acceleration is later used for
 * shake-to-break logic.
 */
public class ShakeToBreakConfigActivity extends SherlockActivity {

	/**
	 * Every value calculateAcceleration returned while this screen listened, truncated to int.
	 */
	private List<Integer> acellList;
	private ShakeManager shakeManager;

	private final SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent se) {
			double x = se.values[0];
			double y = se.values[1];
			double z = se.values[2];
			double acceleration = shakeManager.calculateAcceleration(x, y, z);
			// The cast truncates toward zero, so 3.7 becomes 3 and -2.4 becomes -2.
			acellList.add((int) acceleration);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_shake_to_break);
		
		acellList = new ArrayList<Integer>();

		shakeManager = new ShakeManager(this);
		shakeManager.registerShakeListener(sensorListener);

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The listener is removed first, so the list no longer grows while its maximum is
				// taken.
				shakeManager.unregisterListener(sensorListener);

				// no sensor values yet: fall back to the default threshold
				int maxValue = acellList.isEmpty() ? 0 : Collections.max(acellList);
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(ShakeToBreakConfigActivity.this);
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				// Stores the maximum minus 1, so a maximum of 14 stores 13. A maximum of 0 or 1,
				// including an empty list, stores the shake_threshold resource instead.
				prefsEditor
						.putInt("shakeThreshold", maxValue > 1 ? maxValue - 1
								: getResources().getInteger(
										R.integer.shake_threshold));
				prefsEditor.commit();

				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left with back, without done, the listener would stay registered.
		shakeManager.unregisterListener(sensorListener);
	}
}
