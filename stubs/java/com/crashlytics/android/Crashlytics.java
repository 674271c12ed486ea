/*
 * Stand-in for the Crashlytics crash-reporting kit (no registry serves it): the members the app
 * calls, which only name the user in crash reports. Nothing is sent anywhere.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public static void setUserName(String name) {
	}

	public static void setUserEmail(String email) {
	}

	public static void setUserIdentifier(String identifier) {
	}
}
