package com.garsario.nes;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

/**
 * An interstitial shows once, so when it closes the next one is requested.
 */
public class MyAdListener extends AdListener {

	public MyAdListener(Activity activity) {
	}

	@Override
	public void onAdClosed() {
		MainActivity.createInterstitial();
	}
}
