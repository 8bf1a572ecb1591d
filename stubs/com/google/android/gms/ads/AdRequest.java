// Stand-in for the ad service's AdRequest (stubs/): a request with nothing to carry, since the
// stand-in InterstitialAd reaches no network.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
