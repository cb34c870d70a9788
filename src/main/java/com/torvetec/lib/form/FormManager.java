/*
 * Keeps the stack of open forms in a Vector, bottom first, and sends touches to the top form. open
 * either brings an already open form of the same name to the top by popping everything above it,
 * or builds a new one and pushes it. close removes one form, or pops down past it. Pushing hides
 * covered forms of nearly the same size, and draw paints only from the highest hidden form upward.
 * Each transition tells the renderer and fires the form's own listeners: bit 1 on the form pushed
 * over, bit 2 on the form that becomes top again, and bit 4 on a closed form.
 */
package com.torvetec.lib.form;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.form.widget.ContainerWidget;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.resource.ImageManager;
import com.torvetec.lib.update.UpdateRegistry;

import java.util.Vector;

public final class FormManager {
	/**
	 * Index 0 is the bottom form; lastElement is the form drawn last and the one given touches.
	 */
	protected static Vector formStack = new Vector();
	/**
	 * Animation set read by widget parsing for img and activeImg ids; loadUiCache must fill it
	 * before such forms are parsed.
	 */
	public static Animation resourceCache = null;
	
	public static FormWidget open(String s) {
		// indexOf matches the parsed name attribute of each form, so an open form is found again
		// only when its name equals s.
		byte b = indexOf(s);
		FormWidget form = null;
		if (b != -1) {
			// Example: with four forms and s at index 1, popTo(2) closes indices 3 and 2 so the
			// match becomes top.
			if (formStack.size() > b+1) popTo(b+1);
			form = (FormWidget)formStack.lastElement();
		} else {
			try {
				// Widget.load returns null on its own errors and pushForm ignores null, so a
				// failed load leaves the stack unchanged and returns null.
				form = (FormWidget)Widget.load(s);
				pushForm(form);
			} catch (Exception e) {
				e.printStackTrace();
				form = null;
			}
		}
		return form;
	}
	
	public static FormWidget open(String scene, String layout) {
		byte b = indexOf(layout);
		FormWidget form = null;
		if (b != -1) {
			if (formStack.size() > b+1) popTo(b+1);
			form = (FormWidget)formStack.lastElement();
		} else {
			// A null scene from the renderer is not pushed and is returned as is.
			form = TorvetecActivity.renderer.createScene(scene, layout);
			pushForm(form);
		}
		return form;
	}
	
	public static void clearImages() {
		AnimCache.init();
	}
	
	/**
	 * Closes forms from the top until nSize remain, releasing each one's images and labels before
	 * removing it, then wakes the new top form.
	 */
	private static void popTo(int nSize) {
		int size = formStack.size();
		while (size > nSize) {
			FormWidget form = (FormWidget)formStack.lastElement();
			releaseWidget(form);
			formStack.remove(--size);
			form.notifyClosed();
			if ((form.listenerMask & 4) != 0) {
				form.notifyListeners(0x04);
			}
		}
		if (size > 0) {
			FormWidget form = (FormWidget)formStack.lastElement();
			// The form may have been hidden by pushForm when something covered it; making it valid
			// lets draw paint it again.
			form.setValid(true);
			form.notifyResumed();
			form.notifyActivated();
			if ((form.listenerMask & 2) != 0) {
				form.notifyListeners(0x02);
			}
		}
	}

	public static void draw(Canvas c) {
		UpdateRegistry.pruneInvalid();
		// Scans down from the top for the highest hidden form, because forms below it are covered.
		// Example: with [A hidden, B valid], drawing starts at A, whose draw does nothing, then
		// draws B; with none hidden, all forms are drawn.
		byte start = (byte)(formStack.size()-1);
		while (start >= 0 && ((FormWidget)formStack.elementAt(start)).isValid()) start--;
		if (start < 0) start = 0; 
		for (byte i = start; i < (byte)formStack.size(); i++) {
			((FormWidget)formStack.elementAt(i)).draw(c);
		}
	}
	
	/**
	 * The stack must not be empty, as Vector.lastElement throws on an empty vector.
	 */
	public static void onTouch(MotionEvent e) {
		((FormWidget)formStack.lastElement()).onTouch(e);
	}
	
	/**
	 * Depth first over children; sub-forms sit outside children and are not reached here.
	 */
	private static void releaseWidget(Widget w) {
		if (w instanceof ContainerWidget) {
			for (int i=0; i<((ContainerWidget) w).getChildCount(); i++) {
				releaseWidget(((ContainerWidget) w).getChild(i));
			}
		}
		if (w.picture != null) ImageManager.releaseImage(w.picture);
		if (w.label != null) w.label.release();
	}
	
	private static void pushForm(FormWidget _form) {
		if (_form != null) {
			FormWidget form = null;
			if (formStack.size()>0) {
				// Hides every valid form below whose size the new form nearly covers: in each
				// dimension the new form may be at most 19 pixels smaller. Example: 480x800 over
				// 480x790 gives dx 0 and dy 10, which hides it; 300 wide over 480 gives dx -180
				// and keeps it.
				for (byte i = (byte)(formStack.size()-1); i>=0; i--) {
					form = (FormWidget)formStack.elementAt(i);
					if (form.isValid()) {
						int dx = _form.width-form.width;
						int dy = _form.height-form.height;
						if ((dx>0 || dx>-20) && (dy>0 || dy>-20)) form.setValid(false);
					}
				}
				// Remembers the old top before the push so it can be told it was covered.
				form = (FormWidget)formStack.lastElement();
			}
			formStack.add(_form);
			// Only fires when the stack was not empty before this push, and tells the form that was
			// on top.
			if (form != null) {
				FormWidget.notifyPushed();
				if ((form.listenerMask & 1) != 0) {
					form.notifyListeners(0x01);
				}
			}
			_form.notifyActivated();
		}
	}
	
	public static void close(String s, boolean removeOnly) {
		// Only the first form with that name, counted from the bottom, is closed.
		for (byte i = 0; i < formStack.size(); i++) {
			FormWidget form = (FormWidget)formStack.elementAt(i);
			if (!form.name.equals(s)) continue;
			if (removeOnly) {
				byte size;
				releaseWidget(form);
				formStack.remove(i);
				form.notifyClosed();
				if ((form.listenerMask & 4) != 0) {
					form.notifyListeners(0x04);
				}
				size = (byte)formStack.size();
				// Only when the removed form was the top does the form now on top get restored and
				// notified; removing from the middle leaves the top untouched.
				if (size>0 && i == size) {
					form = (FormWidget)formStack.lastElement();
					form.setValid(true);
					form.notifyResumed();
					form.notifyActivated();
					if ((form.listenerMask & 2) != 0) {
						form.notifyListeners(0x02);
					}
				}
			} else {
				// popTo(i) keeps indices 0 to i-1, so the named form and all forms above it are
				// closed.
				popTo(i);
			}
			break;
		}
		// Runs even when no form matched.
		System.gc();
	}
	
	private static byte indexOf(String s) {
		for (byte i=0; i<formStack.size(); i++) {
			FormWidget form = (FormWidget)formStack.elementAt(i);
			if (form.name.equals(s)) return i;
		}
		return -1;
	}
	
	public static void loadUiCache() {
		resourceCache = AnimCache.loadAnim("ui", 0);
	}

	/**
	 * The result comes from FormWidget.hasModal; the stack must be non-empty, since lastElement
	 * throws otherwise.
	 */
	public static boolean hasActiveDialog() {
		formStack.lastElement();
		return FormWidget.hasModal();
	}
}
