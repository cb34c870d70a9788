/*
 * Polls registered TimerEvents every 10 ms on a Handler, which binds to the looper of the thread
 * that first calls resume with timers present. addTimer numbers events by incrementing lastId and
 * stores them under that Short id; run fires each due event, drops the ones that report no repeat
 * and reposts itself unless paused.
 */
package com.torvetec.lib.resource;

import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskScheduler implements Runnable {
	private static ConcurrentHashMap timers = new ConcurrentHashMap();
	private static boolean paused;
	private static Handler handler;
	private static short lastId = 0;
	private static TaskScheduler instance;

	public static short addTimer(Callback callback, int delay, byte type) {
		TimerEvent event = new TimerEvent(++lastId, callback, System.currentTimeMillis() + (long)delay, delay, type);
		timers.put(lastId, event);

		if(paused) {
			resume();
		}

		short id = lastId;
		return id;
	}

	/**
	 * 暂停定时器
	 */
	public static void pause() {
		paused = true;
	}

	/**
	 * 恢复定时器
	 */
	public static void resume() {
		if(timers.isEmpty()) {
			Log.w("TimerManager", "there exists none timer event, resume is aborting");
			paused = true;
		} else {
			paused = false;

			if(handler == null) {
				handler = new Handler();
				instance = new TaskScheduler();
			}
			handler.postDelayed(instance, 10L);
		}

	}

	/**
	 * 删除定时器
	 * @param timerId 定时器编号
     */
	public static void removeTimer(short timerId) {

		// The short boxes to the same Short key that addTimer stored.
		timers.remove(timerId);

		if(timers.isEmpty()) {
			Log.i("TimerManager", "there exists no timer event any more, timer is stopping now");
			paused = true;
		}
	}


	public static void cancel() {
		paused = true;
	}

	@Override
	public final void run() {
		Iterator iterator = timers.values().iterator();
		TimerEvent event;
		long now = System.currentTimeMillis();

		while(true) {

			while (iterator.hasNext()) {
				event = (TimerEvent) iterator.next();

				if (!event.cancelled && event.fireTime <= now) {
					boolean repeating = event.fire();
					if (!repeating) {
						iterator.remove();
						timers.values().remove(event);
					} else {
						// The next time counts from this poll, not from the old fireTime: interval
						// 100 fired at 105 next fires at 205.
						event.fireTime = (long) event.interval + now;
					}
				}
			}


			// pause, cancel or emptying the table stops polling only here, after the current pass.
			if(!paused) {
				handler.postDelayed(this, 10L);
			}

			return;
		}
	}


}
