/*
 * Starts the game and holds static references shared across the library: this activity, the game
 * view, the root layout and the data path. onCreate loads saved registry data, scales from the
 * configured design size to the real display, places the game view in a RelativeLayout, then sends
 * the load command. Lifecycle and back-key events become GameView commands. postMessage routes
 * messages through ActivityHandler to dispatchMessage, which shows or removes the shared text
 * field.
 */
package com.torvetec.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.widget.EditNode;
import com.torvetec.lib.resource.ActionRegistry;
import com.torvetec.lib.resource.DeviceInfo;
import com.torvetec.lib.resource.TaskScheduler;
import com.torvetec.lib.xml.Renderer;

public class TorvetecActivity extends Activity {
	public float scaleX = 1,scaleY = 1;
	public static TorvetecActivity instance;
	public static GameView gameView;
	public static Renderer renderer;
	public static RelativeLayout layout;
	public static String dataPath;
	protected Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		dataPath = DeviceInfo.detectLanguage();
		
		TaskScheduler.resume();
		ActionRegistry.loadFromFile();
		
		DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Scale uses the design size before it is overwritten with real pixels: a 1280 px display
        // over a design width of 800 gives scaleX 1.6.
        scaleX = (float)dm.widthPixels / TorvetecConfig.CONF_SCREEN_WIDTH;
        scaleY = (float)dm.heightPixels/ TorvetecConfig.CONF_SCREEN_HEIGHT;
        TorvetecConfig.CONF_SCREEN_HEIGHT = dm.heightPixels;
        TorvetecConfig.CONF_SCREEN_WIDTH = dm.widthPixels;
        createLayout();
        
        layout.addView(gameView);
        Platform.init(this);
        setContentView(layout);
        handler = new ActivityHandler(this);
        gameView.handleCommand(6, 0);//加载
	}

	@Override
	public void onPause() {
		super.onPause();
		gameView.pauseGame();
	}
	
	@Override
	public void onBackPressed() {
		// handleCommand returns true for type 9, so the default back handling does not run.
		if(!gameView.handleCommand(9,0)){//返回键
			super.onBackPressed();
		}
	}
	
	protected static boolean dispatchMessage(Message msg) {
		switch (msg.what) {
		case 1://显示输入框
			// The bundle key "ar_v_k" names the temp registry entry that holds the EditNode to
			// place.
			EditNode node = (EditNode)ActionRegistry.getTemp(msg.getData().getString("ar_v_k"));
			ActionRegistry.removeTemp(node.name);
			if(EditNode.editText == null){
				EditNode.editText = new EditText(instance);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(node.width,node.height);
					lp.leftMargin=node.x;
				lp.topMargin=node.y;
				layout.addView(EditNode.editText,lp);
				EditNode.editText.bringToFront();
			break;
		case 2://移除输入框
			ActionRegistry.getTemp(msg.getData().getString("ar_v_k"));
			layout.removeView(EditNode.editText);
			break;
		default:
			return false;
		}
		return true;
	}
	public void createLayout(){
		layout = new RelativeLayout(this);
	}
	
	public final void postMessage(Message msg){
		handler.sendMessage(msg);
 	}
	
}
