/*
 * Moves a tile widget in a straight line to a target over a given number of seconds, at one step
 * per 33 ms tick driven by UpdateRegistry. launch creates the move and the constructor registers
 * it, so callers need only launch. Each update shifts the tile by a fixed step. On the last tick
 * it snaps to the exact target, may play a fall sound and may tell the board the move ended.
 */
package com.torvetec.jewels.free.board;

import com.torvetec.jewels.free.R;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.update.UpdateRegistry;
import com.torvetec.lib.update.Updatable;

public final class MoveToTarget implements Updatable {
	Widget		board;
	int			targetX;
	int			targetY;
	float		duration;
	float		stepX;
	float		stepY;
	boolean		done;
	boolean		playSound;
	boolean		letterState;
	boolean     playFallSound;
	
	private MoveToTarget( Widget board, int targetX, int targetY, float duration, boolean playSound, boolean letterState, boolean playFallSound ) {
		this.board = board;
		this.targetX = targetX;
		this.targetY = targetY;
		this.duration = duration * 1000;
		done = false;
		this.playSound = playSound;
		this.letterState = letterState;
		this.playFallSound = playFallSound;
		// distance moved per 33 ms update.
		stepX = (float)( 0 - (board.x - targetX) )/(float)this.duration*33;  
		stepY = (float)( 0 - (board.y - targetY) )/(float)this.duration*33;
		UpdateRegistry.register(this);
	}

	public static void launch( Widget board, int x, int y, float duration, boolean playSound, boolean letterState, boolean playFallSound ) {
		new MoveToTarget(board, x, y, duration, playSound, letterState, playFallSound );
	}
	
	@Override
	public final boolean update() {
		// With 0.5 s the budget is 500 ms: after 15 ticks 5 ms remain, and the 16th tick finishes
		// by snapping to the target and returning false.
		duration -= 33;
		done = duration <= 0;
		if( done ) {
			((LetterTile)board).setPosition( targetX, targetY );
			if( playFallSound ) {
				Platform.playSound( R.raw.falldown );
			}
			if( playSound ) {
				((LetterTile)board).notifyBoard( letterState );
			}
		} else {
			((LetterTile)board).setPosition( (int)((float)board.x+stepX), (int)((float)board.y+stepY) );
		}
		return done ? false : true;
	}
}
