package com.torvetec.lib.xml;

import android.content.res.XmlResourceParser;

import com.torvetec.lib.form.widget.ContainerWidget;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;

/**
 * Callbacks for inflating form nodes from XML, binding them to widgets and tracking show, hide,
 * destroy and removal.
 */
public interface Renderer {
   void addNode(FormWidget node);

   void bindNode(FormWidget node, Widget widget, String key);

   Widget inflate(ContainerWidget parent, XmlResourceParser parser);

   FormWidget findSprite(String animName, String spriteName);

       void onNodeDestroyed(FormWidget node);

   void onNodeHidden(FormWidget node);

   void onNodeShown(FormWidget node);

       void removeNode(FormWidget node);
}
