/*
 * Copies the static CONSTANT values into TorvetecConfig by matching field names with reflection,
 * then runs the base activity's onCreate, turns on the banner and, only when a connected network
 * is reported, initialises the second ad service and sets GameConfig.networkAvailable.
 * createLayout supplies the SoundHandler view and the MenuScreenController renderer.
 */
package com.torvetec.jewels.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.torvetec.jewels.free.board.GameConfig;
import com.torvetec.jewels.free.controller.MenuScreenController;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.ads.AdManager;
import com.letang.biz.PostBehavior;

import java.lang.reflect.Field;

public class JewelsActivity extends TorvetecActivity
{

	@Override
	public final void createLayout()
	{
		super.createLayout();
		gameView = new SoundHandler(this);
		renderer = new MenuScreenController();
	}

	
    public void onCreate(Bundle savedInstanceState)
    {
    	try
		{
			String className = "com.torvetec.jewels.free.CONSTANT";
			Class<?> clz;
			clz = Class.forName(className);
			
			// copy every TorvetecConfig field from the same-named CONSTANT field
			TorvetecConfig conf = new TorvetecConfig();
			String name;
			// Every CONSTANT field is static, so this instance only serves as a receiver that get
			// ignores.
			Object obj = clz.newInstance();
			Field[] fields = TorvetecConfig.class.getDeclaredFields();
			for(Field field : fields)
			{
				name = field.getName();
				// A TorvetecConfig field with no same-named CONSTANT field throws here; the catch
				// only logs, and fields already copied stay set.
				field.set(conf, clz.getDeclaredField(name).get(obj));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	// The copy runs before super.onCreate so its values are already set when the base activity
    	// starts.
    	super.onCreate(savedInstanceState);            
		AdManager.setContext(this);
		
		AdManager.showBanner(true, true, true);
		
		// getActiveNetworkInfo returns null when no network is active, hence the null check;
		// without a connection networkAvailable keeps its earlier value.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null && ni.isConnected())
		{
			AdManager.initChartboost();
			GameConfig.networkAvailable = true;
		}
		
		PostBehavior.postData(this);
    }
}
