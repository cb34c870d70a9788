/*
 * Callback for form lifecycle events, given the event value.
 */
package com.torvetec.lib.form.widget;

public interface KeyHandler {
	boolean onKeyEvent(int event);
}
