/*
 * Base of all form widgets: it holds position, size, flags, image ids and an optional styled text
 * label, and turns XML attributes into these values. parseAttributes reads every attribute, scales
 * absolute pixels by the activity's scale factors and resolves percent sizes against the parent or
 * screen. It then calls layout to place the widget relative to its parent, so a parent must parse
 * its attributes before its children. load and parseInto open a named xml resource and parse its
 * MForm element, while subclasses supply parse and draw and override the image and light hooks.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.anim.SharedBitmap;
import com.torvetec.lib.resource.ImageManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class Widget {
	/**
	 * Empty by default, so findByName examines every widget unless a name is set to null.
	 */
	public String name = "";
	public int widgetId = -1;
	/**
	 * Stays -1 until an x attribute sets it; layout then adds the parent origin to whatever value
	 * is here.
	 */
	public int x = -1;
	public int y = -1;
	public int color = 0;
	public int width = 0;
	public int height = 0;
	public int style = 0;
	public int activeImgId = -1;
	public int imgId = -1;
	public int dragType = -1;
	public String picName = null;
	/**
	 * The default alignment is neither a keyword nor null, so layout treats x and y as offsets
	 * from the parent.
	 */
	public String alignX = "0";
	public String alignY = "0";
	
	public String initScript = null;
	public SharedBitmap picture = null;
	protected boolean selectable = true;
	protected boolean draggable = false;
	protected boolean pressed = false;
	protected boolean enabled = true;
	protected boolean valid = true;
	protected boolean lit = false;
	public String onClick = null;
	protected Widget parent = null;
	public StyledText label = null;
	
	public static Widget parseInto(Widget widget, String s) {
		Widget wid = widget;
		try {
			// getIdentifier gives 0 for an unknown name and getXml then throws, which the catch
			// turns into a null result.
			XmlResourceParser parser = TorvetecActivity.instance.getResources().getXml(TorvetecActivity.instance.getResources().getIdentifier(s, "xml", TorvetecActivity.instance.getPackageName()));
			int event = parser.getEventType();
			while (event != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
    				if ("MForm".equals(tag)) {
    					// Each top-level MForm start tag is parsed again into the same widget.
    					wid.parse(parser);
    				}
				}
				event = parser.next();
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
			wid = null;
		}
		return wid;
	}
	
	protected static void skipToEnd(XmlResourceParser parser, String tag) throws IOException, XmlPullParserException {
		// Stops at the first end tag with this name at any depth; if the parser is already on it,
		// nothing moves.
		while (!tag.equals(parser.getName()) || parser.getEventType() != XmlResourceParser.END_TAG) {
			parser.next();
		}
	}
	
	public static Widget load(String s) {
		Widget wid = null;
		try {
			XmlResourceParser parser = TorvetecActivity.instance.getResources().getXml(TorvetecActivity.instance.getResources().getIdentifier(s, "xml", TorvetecActivity.instance.getPackageName()));
			int event = parser.getEventType();
			while (event != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
    				if ("MForm".equals(tag)) {
    					// A new root form is made for each MForm tag, so if the file holds
    					// several, the last one is returned.
    					wid = new FormWidget(null);
    					wid.parse(parser);
    				}
				}
				event = parser.next();
			}
			parser.close();
		} catch (Exception e) {
			// On an error, whatever was built before the failure is returned, or null.
			e.printStackTrace();
		}
		return wid;
	}
	
	public abstract void parse(XmlResourceParser parser) throws IOException, XmlPullParserException;
	public abstract void draw(Canvas c);
	
	public void onTouch(MotionEvent e) {
		
	}
	
	public final void fireClick(FormWidget form) {
		if (onClick != null) {
			TorvetecActivity.renderer.onAction(form, this, onClick);
		}
	}
	
	public final void setText(String s) {
		// Laid out to the current bounds; layout repeats this after all attributes, so the text
		// attribute may come before x or w.
		label = new StyledText(s, new Paint());
		label.layout(x, y, width, height);
	}
	
	public final void setImage(int animId) {
		imgId = animId;
		// Lets subclasses point their player at the new id.
		onImageChanged();
	}

	public final void parseAttributes(XmlResourceParser parser) {
		int count = parser.getAttributeCount();
		// Each attribute has its own try, so a bad number skips only that attribute.
		for (int i=0; i<count; i++) {
			try {
				String tagName = parser.getAttributeName(i);
				String val = parser.getAttributeValue(i);
				// An empty value or the literal null leaves the default in place.
				if (val.equals("") || val.equals("null")) continue;
				if (tagName.equals("id")) {
					widgetId = Integer.parseInt(val);
				} else if (tagName.equals("name")) {
					name = val;
				} else if (tagName.equals("x")) {
					x = (int) (Integer.parseInt(val)*TorvetecActivity.instance.scaleX);
				} else if (tagName.equals("y")) {
					y = (int) (Integer.parseInt(val)*TorvetecActivity.instance.scaleY);
				} else if (tagName.equals("color")) {
					// Parsed as a long so unsigned ARGB values fit: 4294901760 becomes the int for
					// 0xFFFF0000.
					color = (int) Long.parseLong(val);
				} else if (tagName.equals("w")) {
					// A trailing percent sign takes that share of the parent size, or of the
					// screen for a root; for example, 50% of a 480-wide parent gives 240. Percent
					// sizes are not multiplied by scaleX.
					String str = val.substring(val.length()-1);
					if (str.equals("%")) {
						int per = Integer.parseInt(val.substring(0, val.length()-1));
						if (parent != null) {
							width = per * parent.width/100;
						} else {
							width = per * TorvetecConfig.CONF_SCREEN_WIDTH/100;
						}
					} else
						width = (int) (Integer.parseInt(val)*TorvetecActivity.instance.scaleX);
				} else if (tagName.equals("h")) {
					String str = val.substring(val.length()-1);
					if (str.equals("%")) {
						int per = Integer.parseInt(val.substring(0, val.length()-1));
						if (parent != null) {
							height = per * parent.height/100;
						} else {
							height = per * TorvetecConfig.CONF_SCREEN_HEIGHT/100;
						}
					} else
						height = (int) (Integer.parseInt(val)*TorvetecActivity.instance.scaleY);
				} else if (tagName.equals("style")) {
					style = Integer.parseInt(val);
				} else if (tagName.equals("text")) {
					setText(val);
				} else if (tagName.equals("drag")) {
					if (val.equals("1"))
						draggable = true;
				} else if (tagName.equals("enable")) {
					// These flags can only be cleared here; any value other than 0 leaves them
					// true.
					if (val.equals("0"))
						enabled = false;
				} else if (tagName.equals("valid")) {
					if (val.equals("0"))
						valid = false;
				} else if (tagName.equals("select")) {
					if (val.equals("0"))
						selectable = false;
				} else if (tagName.equals("activeImg")) {
					activeImgId = Integer.parseInt(val);
				} else if (tagName.equals("img")) {
					imgId = Integer.parseInt(val);
				} else if (tagName.equals("dragType")) {
					dragType = Integer.parseInt(val);
				} else if (tagName.equals("pic")) {
					try {
						// picName is set only when the image loads, so a failed load leaves
						// picName null and the picture is not drawn.
						picture = ImageManager.getImage(val);
						picName = val;
					} catch (Exception e) { e.printStackTrace(); }
				} else if (tagName.equals("align_x")) {
					alignX = val;
				} else if (tagName.equals("align_y")) {
					alignY = val;
				} else if (tagName.equals("light")) {
					// Only the value islight sets lit; the hook runs before subclasses build their
					// players.
					if (val.equals("islight")) {
						lit = true;
						onLightChanged();
					}
				} else if (tagName.equals("init")) {
					initScript = val;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Placement runs once every attribute is known, so attribute order does not matter for
		// alignment.
		layout();
	}
	
	public final void drawImage(Canvas c) {
		if (picture != null) {
			c.save();
			// Clips to the bitmap's own size at x, y, ignoring the widget's width and height.
			c.clipRect(x, y, x + picture.getBitmap().getWidth(), y + picture.getBitmap().getHeight());
			c.drawBitmap(picture.getBitmap(), x, y, null);
			c.restore();
		}
	}
	
	public final void setValid(boolean v) {
		valid = v;
	}
	
	/**
	 * Stores the pressed state; subclasses then swap the image in refreshImage.
	 */
	public final void setSelected(boolean b) {
		pressed = b;
		refreshImage();
	}
	
	public void refreshImage() {}
	
	protected void onImageChanged() {
		
	}
	
	public void onLightChanged() {
		
	}

	public final FormWidget getRootForm() {
		Widget wid = this;
		while (wid.parent != null) wid = wid.parent;
		return (FormWidget)wid;
	}
	
	public final boolean isValid() {
		return valid;
	}

	public boolean isSelectable() {
		return selectable;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void layout() {
		int x0 = 0;
		int y0 = 0;
		int width0 = 0;
		int height0 = 0;
		// Root widgets align against the full screen with origin 0,0.
		if (parent != null) {
			x0 = parent.x;
			y0 = parent.y;
			width0 = parent.width;
			height0 = parent.height;
		} else {
			width0 = TorvetecConfig.CONF_SCREEN_WIDTH;
			height0 = TorvetecConfig.CONF_SCREEN_HEIGHT;
		}
		if (alignX != null) {
			if (alignX.equals("center")) {
				// Example: a parent at x 0 and 480 wide, with a widget 100 wide, gives x 190.
				x = x0 + (width0-width)/2;
			} else if (alignX.equals("left")) {
				x = x0;
			} else if (alignX.equals("right")) {
				x = x0 + width0 - width;
			} else {
				// Offset mode adds the parent origin to x, so each further call shifts x again.
				x += x0;
			}
		} else if (alignX == null && x == -1) {
			x = x0;
		}
		if (alignY != null) {
			// The vertical keywords are top, mid and bottom, unlike center on the horizontal axis.
			if (alignY.equals("top")) {
				y = y0;
			} else if (alignY.equals("mid")) {
				y = y0 + (height0-height)/2;
			} else if (alignY.equals("bottom")) {
				// Example: a parent at y 0 and 800 high, with a widget 100 high, gives y 700.
				y = y0 + height0 - height;
			} else {
				y += y0;
			}
		} else if (alignY == null && y == -1) {
			y = y0 + (height0-height)/2;
		}
		// Re-lays the text to the final bounds.
		if (label != null) label.layout(x, y, width, height);
	}
}
