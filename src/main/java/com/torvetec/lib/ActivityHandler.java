/*
 * Forwards every message sent to this handler to TorvetecActivity.dispatchMessage, on the thread
 * that created the handler.
 */
package com.torvetec.lib;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler{
	final TorvetecActivity activity;
	 ActivityHandler(final TorvetecActivity activity) {
		 this.activity = activity;
	 }
		
		@Override
		public final void handleMessage(Message msg) {
			TorvetecActivity.dispatchMessage(msg);
	    }
}
