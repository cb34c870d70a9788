/*
 * Shows a one-off animation sprite picked by kind: kinds 0 to 3 load the "combo", "comboshuzi",
 * "levelup" or "gameover" animation, frozen at action imgId and centred on the widget. Once the
 * animation is finished, onFinished drops the image so draw shows nothing. For kinds 2 and 3 it
 * then hands control back to the parent screen, chosen by the parent's widgetId.
 */
package com.torvetec.jewels.free.board;

import android.graphics.Canvas;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.form.widget.ButtonWidget;
import com.torvetec.lib.form.widget.Widget;

public final class EffectSprite extends ButtonWidget {
	private byte kind;	
	
	public EffectSprite( Widget parent, byte kind, byte imgId, int x, int y ) {
		super(parent);
		this.kind = kind;
		this.imgId = imgId;
		switch( kind ) {
		case 0:
			image = new AnimPlayer( AnimCache.getAnim("combo"), this.imgId );
			break;
		case 1:
			image = new AnimPlayer( AnimCache.getAnim("comboshuzi"), this.imgId );
			break;
		case 2:
			image = new AnimPlayer( AnimCache.getAnim("levelup"), this.imgId );
			break;
		case 3:
			image = new AnimPlayer( AnimCache.getAnim("gameover"), this.imgId );
			break;
		default:
			break;
		}
		image.freeze();
		this.x = x;
		this.y = y;
		layout();
		setPosition( x, y);
	}

	public final void onFinished() {
		image = null;
		if( kind == 0 || kind == 1) {
		
		} else if( kind == 2 || kind == 3 ) {
			// widgetId 4 is treated as a BoardScreen and 5 as a GameBoard; on a GameBoard kind 2
			// resets the game and kind 3 calls releaseBomb instead.
			if( parent.widgetId == 4 ) {
				((BoardScreen)parent).onReset();
			} else if( parent.widgetId == 5 ) {
				if( kind == 2 ) {
					((GameBoard)parent).onReset();
				} else {
					GameBoard.releaseBomb();
				}	
			}
		}
	}

	public final void setPosition( int x, int y) {
		this.x = x;
		this.y = y;
		// The animation is drawn about its centre, so it is offset by half the scaled width and
		// height.
		image.setPosition(x+((int)(width*TorvetecActivity.instance.scaleX)>>1), y+((int)(height*TorvetecActivity.instance.scaleY)>>1) );
	}
	    
	@Override
	public final void draw( Canvas canvas ) {
		if( image != null ) {
			image.draw( canvas );
		}
	}
}
