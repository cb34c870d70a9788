/*
 * Describes a tappable widget whose look is a frozen frame of the shared UI animation, optionally
 * drawn over a picture and under a text label. parse sizes it from the animation frame bounds, and
 * the pressed or lit state swaps the frame between imgId and activeImgId.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.form.FormManager;

public class ButtonWidget extends Widget {
	
	String cmd = null;
	protected AnimPlayer image = null;
	private int flags = 0;
	private static Matrix matrix = new Matrix();
	
	public ButtonWidget(Widget widget) {
		parent = widget;
	}
	
	public final void parse(XmlResourceParser parser) {
		int currentDepth = parser.getDepth();
		parseAttributes(parser);
		// Zero size with an image takes the frame bounds of that animation action, so
		// resourceCache must be loaded first.
		if (width == 0 && imgId > 0)
			width = FormManager.resourceCache.getActionBounds(imgId).width();
		if (height == 0 && imgId > 0)
			height = FormManager.resourceCache.getActionBounds(imgId).height();
		onClick = parser.getAttributeValue(null, "onClick");
		if (onClick != null) {
			// An empty onClick becomes null, so fireClick does nothing for this button.
			if (onClick.length() == 0)
				onClick = null;
		}
		cmd = parser.getAttributeValue(null, "cmd");
		if (imgId > 0) {
			// Placed at the widget centre; x and y are already laid out by parseAttributes.
			image = new AnimPlayer(FormManager.resourceCache, imgId, x+width/2, y+height/2);
			image.freeze();
		}
	}

	public void draw(Canvas c) {
		if (valid) {
			if (this.picName != null)
				this.drawImage(c);
			if (image != null) {
				if (pressed) {
					c.save();
					// Grows the image by 10 percent about its own centre while pressed, so the
					// centre stays put.
					c.scale(1.10f, 1.10f, image.getX(), image.getY());
					image.draw(c);
					c.restore();
				} else image.draw(c);
			}
			if (label != null) label.draw(c);
		}
	}
	
	public final void refreshImage() {
		// Called from setSelected. A pressed button without an activeImg keeps its current frame;
		// only a release restores imgId.
		if (pressed) {
			if ((activeImgId > 0) && (this.image != null))
				this.image.setActionId(activeImgId);
		} else {
			if (this.image != null)
				this.image.setActionId(imgId);
		}
	}
	
	protected final void onImageChanged() {
		if (this.image != null)
			this.image.setActionId(imgId);
	}

	public final void onLightChanged() {
		// parseAttributes calls this before parse creates image, so at that point it changes
		// nothing.
		if (this.lit) {
			if ((activeImgId > 0) && (this.image != null))
				this.image.setActionId(activeImgId);
		} else {
			if (this.image != null)
				this.image.setActionId(imgId);
		}
	}
}
