package com.torvetec.lib.xml;

import android.content.res.XmlResourceParser;

import com.torvetec.lib.form.widget.ContainerWidget;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;

/**
 * The program's side of the forms: custom widgets from XML, scenes, widget actions, and notices
 * as a form is loaded, activated, back on top, or closed.
 */
public interface Renderer {
   void onFormLoading(FormWidget form);

   void onAction(FormWidget form, Widget widget, String action);

   Widget inflate(ContainerWidget parent, XmlResourceParser parser);

   FormWidget createScene(String scene, String layout);

   void onFormActivated(FormWidget form);

   void onFormResumed(FormWidget form);

   void onFormClosed(FormWidget form);

   void onFormLoaded(FormWidget form);
}
