/*
 * Runs the load command's work off the caller's thread: opens the main form, then closes the
 * loading form.
 */
package com.torvetec.lib;

import com.torvetec.lib.form.FormManager;

final class LoadingThread extends Thread {
	final GameView gameView;
	LoadingThread(final GameView gameView){
		this.gameView = gameView;
	}
	
	public final void run() {
		gameView.handleCommand(2,0);//加载完毕后进入主页面
		FormManager.close("loading",true);
	}
	
}
