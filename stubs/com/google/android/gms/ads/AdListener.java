// Stand-in for the ad service's AdListener (stubs/): a plain callback base class, no ad service
// behind it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
