/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest. There is no ad service here: a request
 * carries nothing, and only what the app calls is written.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
