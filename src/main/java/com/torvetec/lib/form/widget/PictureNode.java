/*
 * Picture element parsed from "MPicture". It reads the common attributes, then an optional scale
 * width and scale height, each either a pixel count or a percentage with a trailing '%'. draw
 * blits the inherited picture's bitmap at x, y, clipped to the bitmap's own size. The scale fields
 * are set here but not read in draw.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class PictureNode extends Widget {
	int scaleWidth = 0;
	int scaleHeight = 0;
	boolean percentScale = false;
	
	public PictureNode(Widget parent) {
	    this.parent = parent;
		
	}
	
	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		parseAttributes(parser);
		String ws = parser.getAttributeValue(null, "scaleW");
		if (ws != null) {
			// Only a trailing '%' marks a percentage: "50%" gives 50 as a percent, and "120" gives
			// 120 pixels. An empty value makes substring throw.
			if (!ws.substring(ws.length() - 1).equals("%")) {
				scaleWidth = Integer.parseInt(ws);
				percentScale = false;
			} else {
				scaleWidth = Integer.parseInt(ws.substring(0, ws.length() - 1));
				percentScale = true;
			}
		}

		String hs = parser.getAttributeValue(null, "scaleH");
		if (hs != null) {
			if (!hs.substring(hs.length() - 1).equals("%")) {
				scaleHeight = Integer.parseInt(hs);
				// percentScale is shared by both axes, so when both are given the height's form
				// wins.
				percentScale = false;
			} else {
				scaleHeight = Integer.parseInt(hs.substring(0, hs.length() - 1));
				percentScale = true;
			}
		}
		parser.getAttributeValue(null, "actor");
		parser.getAttributeValue(null, "action");
		parser.getAttributeValue(null, "pic");
		
		// Consumes everything up to the closing "MPicture" tag, so the caller's loop resumes after
		// this element.
		skipToEnd(parser, "MPicture");
	}

	@Override
	public final void draw(Canvas g) {
		if (picture != null) {
			// save and restore bracket the clip, so later drawing on the canvas is not clipped.
			g.save();
			g.clipRect(x, y, x + picture.getBitmap().getWidth(), y + picture.getBitmap().getHeight());

			// The bitmap is drawn at the widget's position inside the clip set above, which is
			// undone afterwards.
			g.drawBitmap(picture.getBitmap(), x, y, null);
			g.restore();
		}
	}

}
