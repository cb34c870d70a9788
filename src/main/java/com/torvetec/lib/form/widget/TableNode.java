/*
 * Table ("MTable"). parse reads the common attributes and an optional focus id and colour, then
 * parses each nested start tag as a row. Right after that it splits the table's height among the
 * rows in the same way RowNode splits width: percentage rows, absolute rows, then an equal share
 * of the rest for the others. Each row then gets its position, the full width and its height
 * before layoutCells runs. draw paints a rectangle in focusColor over the widget found by focusId,
 * then the rows on top of it.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Table Object Widget.
 * 
 */
public final class TableNode extends ContainerWidget {
    public int focusId = -1;
	public int focusColor = 0xff0000;
	
	TableNode(Widget parent) {
		super((byte) 8);
		this.parent = parent;
	}

	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		final int level = parser.getDepth();
		parseAttributes(parser);
		
		String attrValue = parser.getAttributeValue(null, "focusId");
		if (attrValue != null) {
			focusId = Integer.parseInt(attrValue);
		}
		
		attrValue = parser.getAttributeValue(null, "focusColor");
		if (attrValue != null) {
			// Parsed as a decimal integer, so a hex string such as "ff0000" throws.
			focusColor = Integer.parseInt(attrValue);
		}
		
		do {
			parser.next();
			final String tagName = parser.getName();
			
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseChild(parser);
				parser.require(XmlPullParser.END_TAG, null, tagName);
			}
		} while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("MTable") || level != parser.getDepth());
		
		// Uses the height from parseAttributes, so this layout happens once, at parse time.
		int size = this.height;
		int aSize = this.getChildCount();
		if (aSize > 0) {
			int sizedCount = 0;
			int[] heights = new int[aSize];
			int sizedTotal = 0;
			for (int i = 0; i < aSize; i++) {
				// Every child must be a RowNode, or the cast throws.
				RowNode rn = (RowNode)this.getChild(i);
				if (rn.heightUnit == 1) {
					heights[i] = size * rn.heightValue / 100;
					sizedTotal += heights[i];
					sizedCount++;
				} else if (rn.heightUnit == 2) {
					heights[i] = rn.heightValue;
					sizedTotal += heights[i];
					sizedCount++;
				}
			}
			// Example: height 200, with rows at 50%, absolute 40 and two unset. The sized total is
			// 140, so each unset row gets 30. No check is made for a positive remainder, so
			// oversized rows give a negative share.
			if ((aSize - sizedCount) > 0) {
				int avgHeight = (size - sizedTotal)/(aSize - sizedCount);
				for (int i = 0; i < heights.length; i++) {
					if (heights[i] == 0) {
						heights[i] = avgHeight;
					}
				}
			}
			
			int y = this.y;
			for (int i = 0; i < heights.length; i++) {
				RowNode rn = (RowNode)this.getChild(i);
				rn.x = this.x;
				rn.y = y;
				rn.width = this.width;
				rn.height = heights[i];
				y = rn.y + rn.height;
				// layoutCells reads the row's position and height, so they are set first.
				rn.layoutCells();
			}
		}
	}
	
	@Override
	public final void draw(Canvas g) {
		if (!this.isValid())
			return;
		
		if (focusId >= 0) {
		    Widget fw = this.findById(focusId);

		    if (fw != null) {
		    	// The rectangle uses Paint's default fill style and is drawn before the rows, so
		    	// they paint over it.
		    	Paint p = new Paint();
			    p.setColor(focusColor);
			    g.drawRect(fw.x, fw.y, fw.x + fw.width, fw.y + fw.height, p);
		    }
		}
		
		for (int i = 0; i < this.getChildCount(); i++) {
			Widget rn = this.getChild(i);
			rn.draw(g);
		}
	}
	
}
