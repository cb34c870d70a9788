/*
 * Timer callback that makes the banner visible again; with the banner already built, showBanner
 * ignores the other two arguments.
 */
package com.torvetec.lib.ads;

import com.torvetec.lib.resource.Callback;

final class CloseCallback implements Callback {
	final ButtonListener parent;
	
	CloseCallback(final ButtonListener parent){
		this.parent = parent;
	}
	
	@Override
	public final void onTimerTick(short action) {
		AdManager.showBanner(true,true,parent.parent.delay);
	}
	
}
