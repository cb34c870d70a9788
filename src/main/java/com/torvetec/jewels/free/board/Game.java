package com.torvetec.jewels.free.board;

import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.resource.Callback;

/**
 * The back key's timer: once the interstitial has had its time, the exit dialog opens.
 */
public final class Game implements Callback {
	private static Game instance;

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	@Override
	public final void onTimerTick(short timerId) {
		FormManager.open("exit");
	}
}
