/*
 * Stores each fling, scroll or single tap's events and values in ActionRegistry temp storage,
 * fling and scroll under key "1" and taps under "3". It then sends command 8 with index 1, 2 or 3,
 * and the gesture counts as consumed when a dialog is active.
 */
package com.torvetec.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvetec.lib.resource.ActionRegistry;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener{
	
	/**
	 * Allocated once and refilled on each gesture, so anything holding a stored array sees the
	 * latest gesture's values.
	 */
	Object[] flingArgs = new Object[4];
	Object[] scrollArgs = new Object[4];
	Object[] tapArgs = new Object[1];
	
	public final boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
		flingArgs[0] = e1;
		flingArgs[1] = e2;
		flingArgs[2] = velocityX;
		flingArgs[3] = velocityY;
		ActionRegistry.putTemp(String.valueOf(1), flingArgs);
		return TorvetecActivity.gameView.handleCommand(8, 1);
	}
	
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		scrollArgs[0] = e1;
		scrollArgs[1] = e2;
		scrollArgs[2] = distanceX;
		scrollArgs[3] = distanceY;
		ActionRegistry.putTemp(String.valueOf(1), scrollArgs);
		return TorvetecActivity.gameView.handleCommand(8, 2);
	}
	
	public final boolean onSingleTapUp(MotionEvent e) {
		tapArgs[0] = e;
		ActionRegistry.putTemp(String.valueOf(3), tapArgs);
		return TorvetecActivity.gameView.handleCommand(8, 3);
	}
}
