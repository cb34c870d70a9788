/*
 * Holds one callback with its absolute due time in milliseconds and its repeat interval; fire
 * calls the callback with the id and returns whether the scheduler keeps the event. Type 2 is
 * always kept, type 3 only while its decremented repeatsLeft stays above zero, and any other type
 * fires once.
 */
package com.torvetec.lib.resource;

/**
 * 计时器事件
 */

final class TimerEvent{
	public short id;
	public Callback callback;
	public Object data;
	public long fireTime;
	public int interval;
	private byte type;
	private int repeatsLeft;
	public boolean cancelled;
	public TimerEvent(short id, Callback callback, long fireTime, int interval, byte type) {
		this.id = id;
		this.callback = callback;
		this.type = type;
		this.data = null;
		this.fireTime = fireTime;
		this.interval = interval;
		this.repeatsLeft = 0;
		this.cancelled = false;
	}

	public final boolean fire() {
		short eventId;
		boolean keep = false;

		Callback target = this.callback;
		eventId = this.id;
		Object eventData = this.data;
		int repeats = this.repeatsLeft;
		target.onTimerTick(eventId);

		switch(this.type) {
			case 2:
				keep = true;
				break;
			case 3:
				this.repeatsLeft = this.repeatsLeft - 1;
				boolean stillRepeating = keep;
				if(this.repeatsLeft > 0) {
					stillRepeating = true;
				}
				keep = stillRepeating;
				break;
			default:
				break;
		}
		return keep;
	}
}
