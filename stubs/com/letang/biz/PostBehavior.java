// Stand-in for the "letang" analytics plug-in: it posts nothing.
package com.letang.biz;

import android.content.Context;

public final class PostBehavior {
	public static void postData(Context context) {
	}
}
