/*
 * Receives a timer's id each time that scheduled timer fires.
 */
package com.torvetec.lib.resource;

public interface Callback {
	void onTimerTick(short timerId);
}
