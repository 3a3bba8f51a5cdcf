/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks an interstitial reports
 * through, each doing nothing unless a subclass overrides it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
