/*
 * Stand-in for the Fabric SDK (crash reporting service; no registry serves it): with() starts
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
