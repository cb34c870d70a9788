/*
 * Passes every touch on the game view to its gesture detector; returning true makes Android skip
 * the view's onTouchEvent.
 */
package com.torvetec.lib;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener{
	
	final GameView gameView;
	
	TouchListener(final GameView gameView){
		this.gameView = gameView;
	}
	
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return gameView.gestureDetector.onTouchEvent(motionEvent);
	}

}
