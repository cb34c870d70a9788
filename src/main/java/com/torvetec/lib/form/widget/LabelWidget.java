/*
 * Shows text, a frozen animation frame or a filled rectangle, choosing in that order. parse takes
 * the text from the text attribute or the element body, and labels are never touch targets.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.form.FormManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LabelWidget extends Widget {

	protected AnimPlayer image = null;
	
	public LabelWidget(Widget widget) {
		parent = widget;
	}
	
	public void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		parseAttributes(parser);
		// A text attribute has already made the label, so the body is not read.
		if (this.label == null) {
			// nextText reads the body and leaves the parser on this element's end tag.
			String text = parser.nextText();
			if (text == null || text.length() == 0) {
				// An empty body with an image shows the frame instead of text; with no image,
				// empty text still becomes a label.
				if (imgId >= 0) {
					image = new AnimPlayer(FormManager.resourceCache, imgId, x+(width>>1), y+(height>>1));
					image.freeze();
					return;
				}
			}
			this.setText(text);
		}
	}
	
	public void draw(Canvas c) {
		if (this.isValid()) {
			if (label != null) {
				label.draw(c);
			} else if (image != null) {
				image.draw(c);
			} else {
				FormWidget form = this.getRootForm();
				Paint p = new Paint();
				if (form.pressedWidget == this) {
					p.setColor(0xffff0000);
				} else {
					p.setColor(this.color);
				}
				c.drawRect(x, y, x+width, y+height, p);
			}
		}
	}

	/**
	 * Keeps labels out of collectTargets, so touches reach the widgets beneath them or the form.
	 */
	public final boolean isSelectable() {
		return false;
	}
}
