// Stand-in for the AdMob banner view (obfuscated member names kept as the app calls them). It is
// an empty view group; a request is answered at once with "ad received".
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	private c_2 listener;

	public AdView(Activity activity, g size, String adUnitId) {
		super(activity);
		setMinimumWidth(size.width);
		setMinimumHeight(size.height);
	}

	public void a(c_2 listener) {
		this.listener = listener;
	}

	public void a(d_2 request) {
		if (listener != null) {
			listener.a();
		}
	}
}
