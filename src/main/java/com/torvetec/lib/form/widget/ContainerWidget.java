/*
 * Holds child widgets in a growable array and provides the tree operations forms rely on: building
 * children from XML tags and text, depth-first lookup by id or name, and gathering touch targets.
 * Children keep parse order, which is also draw order, so later children are painted over earlier
 * ones.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.torvetec.lib.TorvetecActivity;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ContainerWidget extends Widget {
	
	/**
	 * Number of filled slots in children; slots past it are spare capacity.
	 */
	private int childCount = 0;
	protected Widget[] children;
	public Widget pressedWidget = null;
	
	/**
	 * A size of zero or less leaves children null; FormWidget passes 8.
	 */
	public ContainerWidget(byte size) {
		if (size > 0) {
			children = new Widget[size];
		}
	}
	
	/**
	 * Walks children last to first, so widgets drawn on top are listed before those beneath them,
	 * and FormWidget.onTouch takes the first hit. Invalid or disabled widgets are skipped along
	 * with their whole subtree; containers are searched but never added themselves.
	 */
	public Vector collectTargets(ContainerWidget widget, Vector vector) {
		if (vector == null) vector = new Vector();
		for (int i = widget.childCount-1; i >= 0; i--) {
			Widget w = widget.getChild(i);
			if (!w.isValid() || !w.isEnabled()) continue;
			if (w instanceof ContainerWidget) {
				((ContainerWidget)w).collectTargets((ContainerWidget)w, vector);
			} else if (w.isSelectable()) {
				vector.addElement(w);
			}
		}
		return vector;
	}
	
	public final void addChild(Widget widget) {
		// Doubles capacity when full; for example, the ninth child of an 8-slot form grows the
		// array to 16.
		if (children.length <= childCount) {
			Widget[] tmp = new Widget[children.length << 1];
			System.arraycopy(children, 0, tmp, 0, childCount);
			children = tmp;
		}
		children[childCount] = widget;
		childCount++;
	}
	
	public final Widget getChild(int index) {
		Widget widget = null;
		// Out of range indexes give null rather than throwing.
		if (index >= 0 && index < childCount) {
			widget = children[index];
		}
		return widget;
	}
	
	/**
	 * Depth first in child order; a widget's own id is tested before its descendants, and
	 * sub-forms are not searched.
	 */
	public final Widget findById(int id) {
		Widget ret = null;
		for (int i = 0; i < childCount; i++) {
			Widget w = getChild(i);
			if (w.widgetId == id) {
				ret = w;
				break;
			}
			if (w instanceof ContainerWidget) {
				ret = ((ContainerWidget) w).findById(id);
				if (ret != null) break;
			}
		}
		return ret;
	}
	
	public final Widget findByName(String name) {
		Widget ret = null;
		for (int i = 0; i < childCount; i++) {
			Widget w = getChild(i);
			// Leaves with null names are skipped, while containers are still searched below.
			if (!(w instanceof ContainerWidget) && (w.name == null)) continue;
			if ((w.name != null) && (w.name.equals(name))) {
				ret = w;
				break;
			}
			if (w instanceof ContainerWidget) {
				ret = ((ContainerWidget) w).findByName(name);
				if (ret != null) break;
			}
		}
		if (this instanceof FormWidget) {
			// a match in a sub-form takes precedence over one among the children
			for (int i = 0; i < (((FormWidget)this).subForms).size(); i++) {
				FormWidget form = (FormWidget)((FormWidget)this).subForms.elementAt(i);
				Widget found = form.findByName(name);
				if (found != null) {
					return found;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Unknown tags go to renderer.inflate; a null result adds nothing.
	 */
	public final void parseChild(XmlResourceParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		Log.i("", tag);
		Widget w = null;
		if (tag.equals("MButton")) {
			w = new ButtonWidget(this);
		} else if (tag.equals("MLabel")) {
			w = new LabelWidget(this);
		} else if (tag.equals("MTextbox")) {
			w = new EditNode(this);
		} else if (tag.equals("MTd")) {
			w = new CellNode(this);
		} else if (tag.equals("MTr")) {
			w = new RowNode(this);
		} else if (tag.equals("MPlayer")) {
			w = new PlayerNode(this);
		} else if (tag.equals("MPicture")) {
			w = new PictureNode(this);
		} else {
			w = TorvetecActivity.renderer.inflate(this, parser);
		}
		// parse consumes the whole element before addChild, and the layout inside it already reads
		// this container's parsed bounds.
		if (w != null) {
			w.parse(parser);
			addChild(w);
		}
	}
	
	/**
	 * Turns a text event into a LabelWidget. Line breaks become spaces before trimming, so a line
	 * break, two spaces, Hello and a line break yield Hello, and whitespace-only text adds
	 * nothing.
	 */
	public final void parseText(XmlResourceParser parser) {
		String text = parser.getText();
		if (text != null) {
			text = text.replace('\n', ' ');
			text = text.replace('\r', ' ');
			text = text.trim();
			if (text.length() > 0) {
				LabelWidget node = new LabelWidget(this);
				node.setText(text);
				addChild(node);
			}
		}
	}

	public final int getChildCount() {
		return childCount;
	}
}
