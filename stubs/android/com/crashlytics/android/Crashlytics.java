/*
 * Stand-in for the Crashlytics crash-report service, which can't be had here: start does nothing
 * and no report is sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
