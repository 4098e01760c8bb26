/*
 * Holds a push token and an app name. The single constructor fixes the device type to the Android
 * constant, and no setters exist.
 */
package com.fenverex.timr.teamtracking.json.model;

public class PushRegistrationInfo {
	public static final String DEVICE_TYPE_ANDROID = "ANDROID"; 
	
	private String deviceType;
	private String pushToken;
	private String pushAppName;
	
	/**
	 * The apid argument is stored as the push token.
	 */
	public PushRegistrationInfo(String apid, String appName) {
		this.pushToken = apid;
		this.deviceType = DEVICE_TYPE_ANDROID;
		this.pushAppName = appName;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public String getPushToken() {
		return pushToken;
	}
}
