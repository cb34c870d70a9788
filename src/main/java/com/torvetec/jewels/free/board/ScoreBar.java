/*
 * Draws the level progress bar: a yellow rounded rectangle inside a player node parsed from XML,
 * growing upward as points arrive. start sets the pixels per point from the node's height and the
 * level's point count. advance raises the top edge, clamps it near the node's top and counts the
 * remaining points down. It resets the node when exactly 20 points remain and marks the parent
 * BoardScreen's level done once none remain. parse has to run before start, since start uses
 * marker.
 */
package com.torvetec.jewels.free.board;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.form.widget.ContainerWidget;
import com.torvetec.lib.form.widget.PlayerNode;
import com.torvetec.lib.form.widget.Widget;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class ScoreBar extends ContainerWidget {
    private float		 speed;
    private long		 remaining;
    private PlayerNode		 marker;
    private Paint		 paint;
    private float		 barTop;
    private RectF		 barRect;

	public ScoreBar( Widget parent ) {
		super((byte) 0);
		this.parent = parent;
		paint = new Paint();
		paint.setColor(Color.YELLOW);
		paint.setStyle(Paint.Style.FILL);
	}

    public final void start( long count ) {
    	// A marker 211 px tall at scaleY 1 with count 1000 gives (211 - 11) / 1000 = 0.2 px per
    	// point.
    	speed = (float)( marker.height - (11*TorvetecActivity.instance.scaleY) )/((float)count);
    	// The bar starts with zero height: top and bottom both sit 6 scaled pixels above the
    	// marker's bottom.
    	barRect = new RectF( (float)(marker.x + 8f*TorvetecActivity.instance.scaleX), (float)(marker.y + marker.height - 6f*TorvetecActivity.instance.scaleY), 
    			(float)( marker.x + marker.width - 8f*TorvetecActivity.instance.scaleX), (float)(marker.y + marker.height - 6f*TorvetecActivity.instance.scaleY) );
    	remaining = count;
    	barTop = (float)barRect.top;
    	if( remaining > 20 ) {
    		marker.reset();
    	}
	}

	/**
     * Parses the container and its MPlayer child.
     */
	@Override
    public final void parse( XmlResourceParser parser) 
    		throws IOException, XmlPullParserException {
		parseAttributes( parser );
		String name;
		while (true) {
		    parser.next();
		    name = parser.getName();
		    if (parser.getEventType() == XmlResourceParser.START_TAG) {
				if (name.equals("MPlayer")) {
				    marker = new PlayerNode( this );
				    marker.parse( parser );
				}
		    }
		    if (parser.getEventType() == XmlResourceParser.END_TAG) {
				if (parser.getName().equals("MContainer")) {
				    break;
				}
		    }
		}
    }

	@Override
    public final void draw( Canvas canvas ) {
		marker.draw( canvas );
		canvas.drawRoundRect( barRect, 6.0F*TorvetecActivity.instance.scaleX, 6.0f*TorvetecActivity.instance.scaleY, paint);
	}

    public final void advance( long count ) {
    	// The top never rises past 5 scaled pixels below the marker's top, but remaining still
    	// drops by the full count.
    	if( barRect.top - speed*count <= marker.y + 5*TorvetecActivity.instance.scaleY ) {
    		barRect.top = marker.y + 5*TorvetecActivity.instance.scaleY;
    	} else {
    		barRect.top -=speed*count;
    	}
    	remaining -= count;
    	// Only an exact hit of 20 resets the marker; an advance that jumps past 20 does not.
    	if( remaining == 20 ) {
    		marker.reset();
    	}
    	if( remaining <= 0 ) {
    		remaining = 0;
    		((BoardScreen)parent).levelDone = true;
    	}
    }
}
