/*
 * Preloads the eight raw game sounds on a background thread, which SoundHandler starts on command
 * 5 so that loading stays off the caller's thread.
 */
package com.torvetec.jewels.free;

import com.torvetec.lib.audio.Platform;

final class SoundThread extends Thread
{
	final SoundHandler owner;
	
	SoundThread(SoundHandler owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		int[] sounds = {
				R.raw.blackhole, 
				R.raw.del, 
				R.raw.lightning, 
				R.raw.hint,
				R.raw.start,
				R.raw.success,
				R.raw.failed,
				R.raw.falldown
		};
		Platform.preloadSounds(sounds);
	}
}
