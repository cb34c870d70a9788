/*
 * Plays an animation inside a form. parse builds a frozen AnimPlayer centred in the widget, using
 * the animation named by "actorName" and an action taken from imgId or from the "action"
 * attribute. With loopMode 2, draw plays the animation continuously. Otherwise draw counts
 * completed actions in frameIndex up to frameCount, then resets the player, keeps its first
 * frame-state value in imgId and switches to drawing that still frame. frameIndex -2 marks the
 * still-frame state, and reset and onImageChanged also set it.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 播放节点对象
 */
public final class PlayerNode extends Widget {
	AnimPlayer animation;
	byte loopMode;			// 2: plays continuously, otherwise stops after frameCount completions
	int frameCount = 0;
	/**
	 * -1 at start and -2 after finishing or a reset both mean that draw shows the still frame
	 * imgId; values of 0 and up count completed actions.
	 */
	int frameIndex = -1;

    public PlayerNode(Widget parent) {
    	this.parent = parent;
    }
    
	public final void reset() {
		loopMode = 1;
		imgId = 0;
		frameIndex = -2;
	}
	
	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		parseAttributes(parser);
		String acn = parser.getAttributeValue(null, "actorName");
		String lm = parser.getAttributeValue(null, "loop");
		// A negative imgId falls back to the "action" attribute, which must then exist and be
		// numeric.
		int ac = imgId >= 0 ? imgId : Integer.parseInt(parser.getAttributeValue(null, "action"));
		// A missing "loop" attribute makes parseByte throw NumberFormatException.
		loopMode = Byte.parseByte(lm);
		if (loopMode != 2) {
			String tc = parser.getAttributeValue(null, "timeCount");
			if (tc != null && tc.length() > 0)
				frameCount = Integer.parseInt(tc);
		}
		
		if (acn != null) {
			// The centre uses the bounds set by parseAttributes, so the position is fixed at parse
			// time.
			animation = new AnimPlayer(AnimCache.getAnim(acn), ac, this.x + this.width/2, this.y + this.height/2);
			animation.freeze();
			
			if (loopMode != 2)
				frameIndex = 0;
		}

		skipToEnd(parser, "MPlayer");
	}

    
	@Override
	public final void draw(Canvas g) {
		if (!this.isValid())
			return;
		
		if (animation != null) {
			if (loopMode == 2) {
				animation.draw(g);
			} else if (frameIndex >= 0) {
				try {
					// Each draw that finds the action complete adds one. With frameCount 3, the
					// third completion makes frameIndex 3 and switches to the still frame. A
					// missing "timeCount" leaves frameCount 0, which ends playback on the first
					// draw.
					if (animation.isActionComplete())
						frameIndex++;
				} catch (Exception ex) {
					ex.printStackTrace();
					// On an exception nothing is drawn this time, and frameIndex stays as it was.
					return;
				}
				if (frameIndex >= frameCount) {
					this.animation.resetState();
					imgId = this.animation.getFrameState()[0];
					frameIndex = -2;
				}
				this.animation.draw(g);
			} else {
				this.animation.drawFrame(g, imgId);
			}
		}
	}

	@Override
	protected final void onImageChanged() {
		this.frameIndex = -2;
	}
	
	@Override
	public final boolean isSelectable() { return false; }

}
