// Stand-in for the "letang" analytics plug-in: it posts nothing, it only counts the calls.
package com.letang.biz;

import android.content.Context;

public final class PostBehavior {
	public static int posts;

	public static void postData(Context context) {
		posts++;
	}
}
