/*
 * Stand-in for the ad SDK's listener (Google Mobile Ads), which is not served here. Only the close
 * event is told.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
