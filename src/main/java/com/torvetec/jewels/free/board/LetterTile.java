/*
 * Represents one board tile: a button widget that shows the animation set for its letter code (0
 * to 13), plus an optional hint sprite and a countdown overlay. The tile keeps its grid row and
 * column alongside its pixel position, and setPosition recentres the animation each time
 * MoveToTarget moves it. setState switches the animation action or the letter. draw both renders
 * and advances timed actions: actions 1 and 3 return to 0, and action 6 becomes 5 with a countdown
 * overlay starting at 15. BoardScreen saves getLetter and getState for each cell and restores them
 * through the constructor and setState.
 */
package com.torvetec.jewels.free.board;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.torvetec.jewels.free.R;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.widget.ButtonWidget;
import com.torvetec.lib.form.widget.StyledText;
import com.torvetec.lib.form.widget.Widget;

public final class LetterTile extends ButtonWidget  {
	/**
	 * Letter code: 0 to 11 pick letter animation sets, 12 and 13 pick "zimu_stone" and "zimu_xx";
	 * setState(4) turns any tile into 13.
	 */
	private byte	letter;
	public 	StyledText	overlay;
	
	/**
	 * Grid indexes, kept apart from the pixel x and y held by the widget.
	 */
	byte	gridRow;
	byte	gridCol;
	private	AnimPlayer hintSprite = null;
	/**
	 * Stored state, saved by BoardScreen.onDestroy; values 0, 1 and 2 are never kept, and draw
	 * sets it to 6 once action 6 finishes.
	 */
	private	byte		state;
	/**
	 * Stays -1 until a countdown starts; showCounter and setState(9) set it to 15.
	 */
	private byte		counter;
	
	/* 
	x, y means the visual position of the widget.
	*/
	public LetterTile( Widget parent, byte letter, int x, int y, byte gridRow, byte gridCol ) {
		super( parent );
		this.letter = letter;
		imgId = 0;
		enabled = true;
		valid = true;
		selectable = true;

		this.gridRow = gridRow;
		this.gridCol = gridCol;
		
		state = 0;
		counter = -1;
		
		// Each code picks its own animation set, and every tile starts at action 0.
		switch( this.letter ) {
		case 0:
			image = new AnimPlayer( AnimCache.getAnim("zimu_a"), imgId );
			break;
		case 1:
			image = new AnimPlayer( AnimCache.getAnim("zimu_b"), imgId );
			break;
		case 2:
			image = new AnimPlayer( AnimCache.getAnim("zimu_c"), imgId );
			break;
		case 3:
			image = new AnimPlayer( AnimCache.getAnim("zimu_k"), imgId );
			break;
		case 4:
			image = new AnimPlayer( AnimCache.getAnim("zimu_m"), imgId );
			break;
		case 5:
			image = new AnimPlayer( AnimCache.getAnim("zimu_p"), imgId );
			break;
		case 6:
			image = new AnimPlayer( AnimCache.getAnim("zimu_w"), imgId );
			break;
		case 7:
			image = new AnimPlayer( AnimCache.getAnim("zimu_s"), imgId );
			break;
		case 8:
			image = new AnimPlayer( AnimCache.getAnim("zimu_i"), imgId );
			break;
		case 9:
			image = new AnimPlayer( AnimCache.getAnim("zimu_t"), imgId );
			break;
		case 10:
			image = new AnimPlayer( AnimCache.getAnim("zimu_h"), imgId );
			break;
		case 11:
			image = new AnimPlayer( AnimCache.getAnim("zimu_n"), imgId );
			break;
		case 12:
			image = new AnimPlayer( AnimCache.getAnim("zimu_stone"), imgId );
			break;			
		case 13:
			image = new AnimPlayer( AnimCache.getAnim("zimu_xx"), imgId );
			break;
		default:
			break;
		}
		image.freeze();
		this.x = x;
		this.y = y;
		// Size is GEM_SIZE scaled per axis, which setPosition uses to centre the animation; if
		// GEM_SIZE were 76 and scaleX 1.5, width would be 114 and the centre 57 pixels right of x.
		width  = (int)(JewelBoard.GEM_SIZE*TorvetecActivity.instance.scaleX);
		height = (int)(JewelBoard.GEM_SIZE*TorvetecActivity.instance.scaleY);
		layout();
		setPosition( x, y );
	}

	/**
	 * Returns the animation to action 0 without touching the stored state.
	 */
	public final void resetAnim() {
		imgId = 0;
		image.setActionId( imgId );
	}

	public final void setState( byte state ) {
		// states 0, 1 and 2 are not stored; 9 is stored as 6.
		if( (state==1) || 
			(state==0)|| 
			(state==2)) {
		} else if( state == 9 ) {
			this.state = 6;
		} else {
			this.state = state;
		}
		// The switch tests the argument, not the stored field, so 9 still starts action 6 even
		// though 6 is what gets stored.
		switch( state ) {
		case 0:
			hintSprite = null;
			break;
		case 1:
			// The hint sprite is centred on the tile and drawn over it until setState(0) removes
			// it.
			hintSprite = new AnimPlayer(AnimCache.getAnim("tishidianzhen"), 0);
			hintSprite.freeze();
			hintSprite.setPosition( x+(width>>1), y+(height>>1));
			break;
		case 2:
			// Action 1 is applied only from the idle action and never to codes 12 or 13; draw
			// returns it to 0 when it completes.
			if( imgId == 0 && letter != 13 && letter != 12 ) {
				imgId = 1;
				image.setActionId( imgId );
			}
			break;
		case 3:
			imgId = 4;
			image.setActionId( imgId );
			break;
		case 4:
			imgId = 0;
			// Changes the letter to 13 and swaps the animation set, so sameLetter and getLetter
			// report 13 from then on.
			letter = (byte)13;
			image.setAnim(AnimCache.getAnim("zimu_xx"));
			break;
		case 5:
			imgId = 2;
			image.setActionId( imgId );
			break;
		case 6:
			imgId = 5;
			image.setActionId( imgId );
			break;	
		case 9:
			// Counter 15 and action 6 begin the countdown; draw adds the overlay once action 6
			// ends.
			counter = 15;
			imgId = 6;
			image.setActionId( imgId );
			break;	
		default:
			break;
		}
	}
	
	public final void setPosition( int x, int y) {
		this.x = x;
		this.y = y;
		image.setPosition(x+(width>>1), y+(height>>1) );
	}
	
	@Override
	public final void draw( Canvas canvas ) {
		image.draw( canvas );
		try {
			// Each check has its own try, so an exception in one still lets the others run;
			// actions 3 and 1 play once and fall back to action 0.
			if( imgId == 3 && image.isActionComplete() ) {
				imgId = 0;
				image.setActionId(imgId);
			}
		} catch( Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			if(  imgId == 1 && image.isActionComplete() ) {
				imgId = 0;
				image.setActionId(imgId);
			}
		} catch( Exception ex) {
			ex.printStackTrace();
		}
	
		try {
			// When action 6 ends the tile moves to looping action 5, plays a sound and shows the
			// counter at 15; storing state 6 lets a save record the countdown.
			if( imgId == 6 && image.isActionComplete() ) {
				imgId = 5;
				image.setActionId(imgId);
				Platform.playSound( R.raw.blackhole );
				showCounter(x, y );
				state = 6;
			}
		} catch( Exception ex) {
			ex.printStackTrace();
		}

		if( hintSprite != null ) {
			hintSprite.draw( canvas );
		}
		if( overlay != null ) {
			overlay.draw( canvas );
		}
	}
	
	/**
	 * Forwards the end of a move to the owning JewelBoard; MoveToTarget calls this when a move
	 * finishes with playSound set.
	 */
	public final void notifyBoard( boolean objective ) {
		((JewelBoard)parent).onAnimationDone( objective );
	}

	public final boolean sameLetter(LetterTile gem) {
		return letter == gem.letter;
	}

	public final byte getState() {
		return state;
	}

	/**
	 * -1 counts down by one and any other value is set as given. The overlay is then relabelled
	 * and placed: one-digit counts sit 3 scaled pixels right of x, two-digit counts 10 left, so
	 * going from 10 to 9 shifts it 13 scaled pixels right.
	 */
	public final void setCounter( byte value ) {
		if( value == -1 ) {
			this.counter--;
		} else {
			this.counter = value;
		}
		if( overlay != null ) {
			overlay.setText(String.valueOf(this.counter));
			if( this.counter < 10 ) {
				overlay.layout( x+3*TorvetecActivity.instance.scaleX, y+4*TorvetecActivity.instance.scaleY, 
					(int)(50*TorvetecActivity.instance.scaleX), (int)(50*TorvetecActivity.instance.scaleY));					
			} else {
				overlay.layout( x-10*TorvetecActivity.instance.scaleX, y+4*TorvetecActivity.instance.scaleY, 
					(int)(50*TorvetecActivity.instance.scaleX), (int)(50*TorvetecActivity.instance.scaleY));
			}
		}	
	}

	public final void showCounter( int x, int y ) {
		this.counter = 15;
		// The overlay text is an inline image token followed by the count, such as 15.
		overlay = new StyledText("{i:bobm_shuzi:0}"+(int)counter, new Paint());
		overlay.layout( x-10*TorvetecActivity.instance.scaleX, y+4*TorvetecActivity.instance.scaleY, 
			(int)(50*TorvetecActivity.instance.scaleX), (int)(50*TorvetecActivity.instance.scaleY));
	}

	public final int getLetter() {
		return letter;
	}
	
	/**
	 * Same placement rule as setCounter, to keep the overlay on the tile after it moves.
	 */
	public final void updateCounterPos(int x, int y) {
		if( overlay != null ) {
			if( this.counter < 10 ) {
				overlay.layout( x+3*TorvetecActivity.instance.scaleX, y+4*TorvetecActivity.instance.scaleY, 
				(int)(50*TorvetecActivity.instance.scaleX), (int)(50*TorvetecActivity.instance.scaleY));					
			} else {
				overlay.layout( x-10*TorvetecActivity.instance.scaleX, y+4*TorvetecActivity.instance.scaleY, 
				(int)(50*TorvetecActivity.instance.scaleX), (int)(50*TorvetecActivity.instance.scaleY));	
			}
		}
	}

	public final void clearOverlay() {
		overlay = null;
	}

	public final byte getCounter() {
		return counter;
	}
}
