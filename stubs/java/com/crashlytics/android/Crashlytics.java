// Stand-in for Crashlytics crash reporting (not served by any registry): reports nothing.
package com.crashlytics.android;

public class Crashlytics {

	public static class Builder {

		public Builder disabled(boolean disabled) {
			return this;
		}

		public Crashlytics build() {
			return new Crashlytics();
		}
	}

	public static void setUserIdentifier(String identifier) {
	}

	public static void setUserName(String name) {
	}
}
