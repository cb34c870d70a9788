/*
 * Draws one animation once for each group of three floats in a flat array: the first value, cast
 * to int, is passed as the frame, and the other two are passed on as floats. Groups whose first
 * value is -1 are skipped, and nothing is drawn while the array is null.
 */
package com.torvetec.jewels.free.board;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;

import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.form.widget.ContainerWidget;

import java.util.Vector;

public final class ParticleLayer extends ContainerWidget {
	private float[]				positions;
	private Animation			sprite;

	public ParticleLayer() {
		super((byte) 0);
	}
	
	/**
     * Adds this layer to the node list and returns null.
     */
	@Override
    public final Vector collectTargets( ContainerWidget parent, Vector nodeList) {
    	nodeList.addElement( this );
    	return null;
    }
    
    /**
     * Parses the layer's attributes.
     */
	@Override
	public final void parse( XmlResourceParser parser ) {
		parseAttributes(parser);
    }

	@Override
    public final void draw( Canvas canvas ) {
    	if( positions == null ) {
    		return;
    	}
    	// i steps by 3, so the groups start at 0, 3, 6 and so on.
    	for( byte i = 0; i < positions.length; i+=3 ) {
    		if( positions[i] == -1 ) {
    			continue;
    		}
    		sprite.drawFrame(canvas, (int)positions[i], 0, positions[i+1], positions[i+2], false, null);
    	}
    }
}
