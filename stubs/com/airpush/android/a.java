// Stand-in for the Airpush SDK (obfuscated names kept as the app calls them). It counts the ads it
// was asked to show; nothing is fetched or shown.
package com.airpush.android;

import android.content.Context;

public class a {
	public int shown;

	public a(Context context) {
	}

	/** Shows a smart-wall ad. */
	public void c() {
		shown++;
	}

	public static void a(boolean test) {
	}
}
