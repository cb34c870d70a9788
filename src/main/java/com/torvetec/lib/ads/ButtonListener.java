/*
 * Closes the banner: hides it, then schedules a CloseCallback to show it again after 60000 ms.
 */
package com.torvetec.lib.ads;

import android.view.View;

import com.torvetec.lib.resource.TaskScheduler;

final class ButtonListener implements View.OnClickListener{
	final AdmobListener parent;
	
	ButtonListener(final AdmobListener parent){
		this.parent = parent;
	}
	
	@Override
	public final void onClick(View view) {
		// The banner already exists, so only its visibility changes.
		AdManager.showBanner(false,false,false);
		TaskScheduler.addTimer(new CloseCallback(this),
				60000, (byte) 1 ) ;//adview恢复计时
	}

}
