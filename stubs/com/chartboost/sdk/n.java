// Stand-in for the Chartboost SDK's client (obfuscated name kept as the app calls it). It "shows"
// an interstitial by calling its delegate's a().
package com.chartboost.sdk;

import android.content.Context;

public final class n {
	private static n instance;
	private q delegate;

	public static n a(Context context) {
		if (instance == null) {
			instance = new n();
		}
		return instance;
	}

	public void a(q delegate) {
		this.delegate = delegate;
	}

	public void a(String id) {
	}

	public void b(String signature) {
	}

	/** Starts the session. */
	public void d() {
	}

	/** Shows an interstitial: the delegate hears of it. */
	public void e() {
		if (delegate != null) {
			delegate.a();
		}
	}
}
