// Stand-in for the Chartboost SDK's delegate (obfuscated name kept as the app calls it).
package com.chartboost.sdk;

public class q {
	/** Called when an interstitial is shown. */
	public void a() {
	}
}
