/*
 * Serves as the root and nested container for a screen: it parses an MForm element into children
 * and sub-forms, draws its background and children, and turns raw touches into clicks. A press is
 * chosen on ACTION_DOWN from collectTargets, kept in pressedWidget through moves, and fired on
 * ACTION_UP through the renderer's onAction. FormManager drives the lifecycle calls, which go to
 * the renderer, and fires the listeners registered here by bit: 1 when covered, 2 when resumed, 4
 * when closed.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.resource.Geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class FormWidget extends ContainerWidget {

	protected AnimPlayer bgImage;
	/**
	 * Union of every event value passed to addListener; FormManager tests it before calling
	 * notifyListeners.
	 */
	public int listenerMask;
	SpacerNode helper = null;
	/**
	 * Nested MForm elements, kept apart from children, so draw and touch handling skip them while
	 * findByName searches them.
	 */
	Vector subForms = new Vector();
	/**
	 * Handlers keyed by the exact event value given to addListener.
	 */
	private HashMap listeners = new HashMap();
	public static boolean dialogShown = false;
	
	public FormWidget(Widget parent) {
		super((byte)8);
		this.parent = parent;
	}

	public static void notifyPushed() {
	}
	
	public static boolean hasModal() {
		return false;
	}

	/**
	 * The onFormLoading and onFormLoaded calls bracket parsing. The loop ends only at the MForm end
	 * tag at this form's own depth, so nested forms do not end it early.
	 */
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		int currentDepth = parser.getDepth();
		parseAttributes(parser);
		TorvetecActivity.renderer.onFormLoading(this);
		if (width == 0 && imgId > 0)
			width = FormManager.resourceCache.getActionBounds(imgId).width();
		if (height == 0 && imgId > 0)
			height = FormManager.resourceCache.getActionBounds(imgId).height();
		onClick = parser.getAttributeValue(null, "onClick");
		if (onClick != null && onClick.length() <= 0) {
			onClick = null;
		}
		// Unlike the size lookup above, id 0 also gets a background player here.
		if (imgId >= 0) {
			bgImage = new AnimPlayer(FormManager.resourceCache, imgId, x+(width>>1), y+(height>>1));
			bgImage.freeze();
		}
		do {
			// The first next moves past this form's own start tag.
			parser.next();
			String tagName = parser.getName();
			// Every event passes through parseText, which adds a label only for non-blank text.
			parseText(parser);
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				if (tagName.equals("MForm")) {
					FormWidget form = new FormWidget(this);
					// Created with this form as parent, so percent sizes and alignment inside it
					// use this form's bounds.
					subForms.addElement(form);
					form.parse(parser);
				} else if (tagName.equals("MTable")) {
					TableNode table = new TableNode(this);
					table.parse(parser);
					addChild(table);
				} else {
					parseChild(parser);
				}
			}
		} while (parser.getEventType() != XmlResourceParser.END_TAG || 
				!parser.getName().equals("MForm") || currentDepth != parser.getDepth());
		TorvetecActivity.renderer.onFormLoaded(this);
	}
	
	public void draw(Canvas c) {
		if (this.isValid()) {
			// Background precedence is the animation frame, then the picture, then a solid fill of
			// color.
			if (imgId >= 0) {
				bgImage.draw(c);
			} else if (picName != null) {
				this.drawImage(c);
			} else {
				Paint p = new Paint();
				p.setColor(color);
				p.setStyle(Paint.Style.FILL);
				c.drawRect(x, y, x + width, y + height, p);
			}
			// Children are drawn in order, so later ones paint over earlier ones; sub-forms are
			// not drawn.
			for (int i = 0; i < this.getChildCount(); i++) {
				this.getChild(i).draw(c);
			}
		}
	}
	
	public void onTouch(MotionEvent e) {
		int x = (int)e.getX();
		int y = (int)e.getY();
		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Targets come topmost first, so overlapping widgets resolve to the one drawn last.
			Vector vector = collectTargets(this, null);
			if (!vector.isEmpty()) {
				for (int i = 0; i < vector.size(); i++) {
					Widget w = (Widget)vector.elementAt(i);
					if (!Geometry.pointInRect(x, y, w.x, w.y, w.x+w.width, w.y+w.height)) continue;
					pressedWidget = w;
					pressedWidget.setSelected(true);
					break;
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			// Without a pressed widget, the release counts as a tap on the form itself.
			if (pressedWidget == null) {
				if (onClick != null) {
					fireClick(this);
				}
			} else {
				// The click is reported against this form before the press state is cleared.
				pressedWidget.fireClick(this);
				pressedWidget.setSelected(false);
				pressedWidget = null;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			// Sliding off the pressed widget cancels the press, so the following ACTION_UP goes to
			// the form's own onClick. Example: touch down inside a button, move outside it and
			// lift, and the button never fires.
			if (pressedWidget == null) return;
			boolean hit = Geometry.pointInRect(x, y, pressedWidget.x, pressedWidget.y, pressedWidget.x+pressedWidget.width, pressedWidget.y+pressedWidget.height);
			if (!hit) {
				pressedWidget.setSelected(false);
				pressedWidget = null;
			}
		}
	}
	
	public final void addListener(KeyHandler handler, int event) {
		// Because lookup is by exact value, a handler added with 3 sets bits 1 and 2 in the mask
		// but is not reached by notifyListeners(1).
		if (!listeners.containsKey(event)) {
			listeners.put(event, new ArrayList());
		}
		((ArrayList)listeners.get(event)).add(handler);
		listenerMask |= event;
	}
	
	public final void notifyListeners(int state) {
		if (listeners.containsKey(state)) {
			ArrayList list = (ArrayList)listeners.get(state);
			// The most recently added handlers run first; their return values are ignored.
			for (byte i = (byte)(list.size()-1); i >= 0; i--) {
				((KeyHandler)list.get(i)).onKeyEvent(state);
			}
		}
	}
	
	public final void notifyClosed() {
		TorvetecActivity.renderer.onFormClosed(this);
	}
	
	public final void notifyResumed() {
		TorvetecActivity.renderer.onFormResumed(this);
	}
	
	public final void notifyActivated() {
		TorvetecActivity.renderer.onFormActivated(this);
	}
}
