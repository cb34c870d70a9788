/*
 * Parses a table cell element ("MTd") from an XML resource. It reads an optional numeric id and a
 * width, given either as a percentage (with '%') or as an absolute number. It then hands every
 * nested start tag to parseChild until the matching end tag at the same depth. RowNode.layoutCells
 * later reads widthUnit and widthValue to size and place the cell, and draw paints the children in
 * order.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Cell Object Widget.
 * 
 */
public final class CellNode extends ContainerWidget {
	/**
	 * widthUnit: 0 unset, 1 percentage, 2 absolute; widthValue holds the number.
	 */
	int widthValue = 0;
	byte widthUnit = 0;
	
	public CellNode(Widget parent) {
		super((byte) 8);
		this.parent = parent;
	}
	
	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		// The depth is kept so the loop below stops only on the "MTd" end tag at this level, not
		// on one nested deeper.
		final int level = parser.getDepth();
		
		String attrValue = parser.getAttributeValue(null, "id");
		if (attrValue != null) {
			widgetId = Integer.parseInt(attrValue);
		}
		
		attrValue = parser.getAttributeValue(null, "w");
		if (attrValue != null) {
			attrValue = attrValue.trim();
			if (attrValue.length() != 0) {
				try {
					// A '%' anywhere marks a percentage, but only the last character is cut off,
					// so "40%" becomes "40".
					if (attrValue.indexOf('%') >= 0) {
						widthUnit = 1;
						attrValue = attrValue.substring(0, attrValue.length() - 1);
					} else {
						widthUnit = 2;
					}
					
					int tempValue = Integer.parseInt(attrValue);
					// Percentages of 100 or more leave widthValue at 0, and the row then gives the
					// cell an equal share. Absolute widths are kept whatever their size.
					if (tempValue < 100 || widthUnit == 2)
						widthValue = (short)tempValue;
				} catch (Exception ex) {
					// Text that fails to parse, such as "wide", resets the unit to 0 and leaves
					// widthValue at 0, so the row treats the cell as unsized.
					widthUnit = 0;
				}
			}
		}
		
		do {
			parser.next();
			final String tagName = parser.getName();
			
			// parseText runs on every event, before the event type is checked.
			this.parseText(parser);
			
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseChild(parser);
				// parseChild must leave the parser on the child's own end tag; otherwise require
				// throws XmlPullParserException.
				parser.require(XmlPullParser.END_TAG, null, tagName);
			}
		} while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("MTd") || level != parser.getDepth());
	}
	
	@Override
	public final void draw(Canvas g) {
		for (int i = 0; i < this.getChildCount(); i++) {
			Widget rn = this.getChild(i);
			rn.draw(g);
		}
	}
	
}
