/*
 * Hooks UnzipTask calls on the UI thread before and after extraction.
 */
package com.valvotix.unzip;

public interface UnzipListener {
	public void onUnzipStarted();
	public void onUnzipFinished();
}
