/*
 * A selectable text-entry node built on LabelWidget. After the label attributes are parsed, it
 * posts a message with what = 1 to the activity to show a native input box. It then registers
 * itself with the root form for key codes 1, 2 and 4. Code 2 posts the show request again, and
 * codes 1 and 4 post a removal with what = 2. Each message carries only the node's name under
 * "ar_v_k", and the node itself is stored in ActionRegistry under that name so the receiver can
 * look it up.
 */
package com.torvetec.lib.form.widget;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.resource.ActionRegistry;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class EditNode extends LabelWidget implements KeyHandler {
	
	public static EditText editText;
	
	public EditNode(Widget parent) {
		super(parent);
	}
	
    /**
     * Message code 1 asks for the input box to be shown. The node is put into ActionRegistry
     * before posting, so it is there when the handler reads the key.
     */
    private void showInputBox() {
		Message msg = new Message();
		msg.what = 1;
		Bundle data = new Bundle();
		ActionRegistry.putTemp(name, this);
		data.putString("ar_v_k", name);
		msg.setData(data);
		TorvetecActivity.instance.postMessage(msg);
	}
    
    /**
     * Identical to showInputBox except for message code 2, which asks for removal. The node is
     * stored again under the same name.
     */
    private void removeInputBox() {
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		ActionRegistry.putTemp(name, this);
		data.putString("ar_v_k", name);
		msg.setData(data);
		TorvetecActivity.instance.postMessage(msg);
	}
 
    
	@Override
	public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
		// The inherited parse runs first, before name is used as a registry key below.
		super.parse(parser);
		this.selectable = true;
		
		// Sent once while parsing. The key registrations go to the form that holds this node, also
		// from inside a table cell.
		showInputBox();
		
		getRootForm().addListener(this, 1);
		getRootForm().addListener(this, 2);
		getRootForm().addListener(this, 4);
	}

	
	@Override
	public final void draw(Canvas g) {
		if (image != null) {
			this.image.draw(g);
		}
	}

	@Override
	public final boolean onKeyEvent(int keyCode) {
		switch (keyCode) {
			case 1:
				removeInputBox();
				break;
			case 2:
				showInputBox();
				break;
			case 4: 
				removeInputBox();
				break;
		}
		// Returns false for every code, including the three it acts on.
		return false;
	}
}
