/*
 * Table row ("MTr"). parse reads an optional id and a height, either a percentage or an absolute
 * value, then parses each nested start tag as a child; layoutCells treats every child as a
 * CellNode. TableNode sets the row's position and height first, then calls layoutCells.
 * layoutCells splits the row's width into cell widths and places the cells left to right. Inside
 * each cell, children that are not containers take the cell's size when their own size is zero or
 * less, and then lay themselves out.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Row Object Widget.
 * 
 */
public final class RowNode extends ContainerWidget {
	/**
	 * Keeps the trimmed attribute, with the trailing '%' removed when there is one.
	 */
	String heightSpec;
	int heightValue = 0;
	/**
	 * heightUnit: 0 unset, 1 percentage, 2 absolute; heightValue holds the number.
	 */
	byte heightUnit = 0;
	
	public RowNode(Widget parent) {
		super((byte) 8);
		this.parent = parent;
	}
	
	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		final int level = parser.getDepth();
		
		String attrValue = parser.getAttributeValue(null, "id");
		if (attrValue != null) {
			widgetId = Integer.parseInt(attrValue);
		}
		
		attrValue = parser.getAttributeValue(null, "h");
		heightSpec = attrValue;
		if (heightSpec != null) {
			heightSpec = heightSpec.trim();
			if (heightSpec.length() != 0) {
				try {
					if (heightSpec.indexOf('%') >= 0) {
						heightUnit = 1;
						heightSpec = heightSpec.substring(0, heightSpec.length() - 1);
					} else {
						heightUnit = 2;
					}
					
					int tempValue = Integer.parseInt(heightSpec);
					// Values of 100 or more leave heightValue at 0, so the table gives the row an
					// equal share.
					if (tempValue < 100)
						heightValue = (short)tempValue;
				} catch (Exception ex) {
					// An unparsable height sets the unit to 0, and TableNode then counts the row
					// as unsized.
					heightUnit = 0;
				}
			}
		}
		
		// Unlike CellNode, no parseText call is made, so the row handles only child tags.
		do {
			parser.next();
			final String tagName = parser.getName();

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parseChild(parser);
				parser.require(XmlPullParser.END_TAG, null, tagName);
			}
		} while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("MTr") || level != parser.getDepth());
	}
	
	public final void layoutCells() {
		// The width comes from the parent each time, replacing any earlier value.
		this.width = parent.width;
		int aSize = this.getChildCount();
		if (aSize > 0) {
			int sizedCount = 0;
			int[] widths = new int[aSize];
			int sizedTotal = 0;
			for (int i = 0; i < aSize; i++) {
				// Every child is cast to CellNode; any other type throws ClassCastException.
				CellNode cn = (CellNode)this.getChild(i);
				if (cn.widthUnit == 1) {
					// Integer percentage: a width of 300 at 25% gives 75.
					widths[i] = this.width * cn.widthValue / 100;
					sizedTotal += widths[i];
					sizedCount++;
				} else if (cn.widthUnit == 2) {
					widths[i] = cn.widthValue;
					sizedTotal += widths[i];
					sizedCount++;
				}
			}
			// Example: width 300, with cells at 25%, absolute 60 and two unset. The sized total is
			// 135, so each unset cell gets 165 / 2 = 82 and one pixel is left over. Sized cells
			// whose width came out 0 also receive the average. If nothing remains, unset cells
			// stay at width 0.
			if ((aSize - sizedCount) > 0 && (this.width - sizedTotal > 0)) {
				int avgWidth = (this.width - sizedTotal)/(aSize - sizedCount);
				for (int i = 0; i < widths.length; i++) {
					if (widths[i] == 0) {
						widths[i] = avgWidth;
					}
				}
			}
			
			int x = this.x;
			for (int i = 0; i < widths.length; i++) {
				CellNode cn = (CellNode)this.getChild(i);
				// Cells are placed edge to edge starting at the row's x; the short cast wraps
				// coordinates outside the short range.
				cn.x = (short)x;
				cn.y = this.y;
				cn.width = (short)widths[i];
				cn.height = this.height;
				x = cn.x + cn.width;
				for (int j = 0; j < cn.getChildCount(); j++) {
					// Nested containers are neither resized nor laid out here.
					if(!(cn.getChild(j) instanceof ContainerWidget)){
						if(cn.getChild(j).width<=0 )
							cn.getChild(j).width = cn.width;
						if(cn.getChild(j).height<=0 )
							cn.getChild(j).height = cn.height;
						cn.getChild(j).layout();
					}
				}
			}
		}
	}

	@Override
	public final void draw(Canvas g) {
		for (int i = 0; i < this.getChildCount(); i++) {
			Widget rn = this.getChild(i);
			rn.draw(g);
		}
	}

}
