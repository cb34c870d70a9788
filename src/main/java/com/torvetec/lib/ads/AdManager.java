/*
 * Keeps ad state in static fields and sets up banner, Chartboost and Airpush objects. setContext
 * must run first, since every setup method uses context and showBanner casts it to Activity.
 * initChartboost registers ChartboostListener, whose callback calls initAirpush, and airpush stays
 * null until initAirpush runs.
 */
package com.torvetec.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.chartboost.sdk.n;
import com.chartboost.sdk.q;
import com.google.ads.AdView;
import com.google.ads.d_2;
import com.google.ads.g;
import com.torvetec.lib.TorvetecConfig;

public final class AdManager {
	static Context context; 
	private static n chartboost;
	static AdView adView;
	public static com.airpush.android.a airpush;
	public static boolean bannerVisible = false;
	
	/**
	 * Created once with the class and registered by initChartboost.
	 */
	private static q chartboostListener = new ChartboostListener();
	public static void initChartboost(){
		chartboost = n.a(context);    
	    chartboost.a(chartboostListener);	
	    chartboost.a(TorvetecConfig.CONF_CB_ID);    //初始化chartboost id 和 sec
		chartboost.b(TorvetecConfig.CONF_CB_SEC);
	    chartboost.d();
	    chartboost.e();
	}
	
	public static void setContext(Context context){
		AdManager.context = context ;
	}
	
	public static void showBanner(boolean visible,boolean showButton,boolean delay){
		// The first call only creates the banner and ignores visible, and later calls only
		// toggle visibility. AdmobListener adds it to the layout.
		if(adView==null){
			adView = new AdView((Activity)context, g.b,TorvetecConfig.CONF_ADMOB_BANNER_ID); 
			adView.a(new AdmobListener(showButton,delay));  //showBotton触发点击关闭Admobbanner逻辑
			adView.a(new d_2());
		}else{
			adView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	public static void initAirpush(){
		AdManager.airpush=new com.airpush.android.a (AdManager.context);
	    AdManager.airpush.c();
	    com.airpush.android.a.a(false);
	}
}
