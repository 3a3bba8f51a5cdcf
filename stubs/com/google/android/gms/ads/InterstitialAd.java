/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. There is no ad server, so a load
 * always fails, the ad is never loaded and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	/** The SDK's error code for a request that could not reach the ad server. */
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdListener mAdListener = null;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (mAdListener != null) {
			mAdListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
