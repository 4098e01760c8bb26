/*
 * A plain holder of six strings, filled through setters: name, platform, OS version, app version,
 * carrier and device name. Only the OS version, the version and the device name can be read back
 * here.
 */
package com.fenverex.timr.teamtracking.json.model;

/**
 * Describes the app and the device to the server on authentication.
 */
public class DeviceInformation {

	/**
	 * Every field stays null until its setter runs, and nothing checks or trims the values.
	 */
	private String name;
	private String platform;
	private String osVersion;
	private String version;
	private String carrier;
	private String deviceName;

	public void setName(String name) {
		this.name = name;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
