/*
 * Adds the banner to the activity's layout the first time its callback runs, optionally with a
 * close button inside the banner whose listener reads delay back from here.
 */
package com.torvetec.lib.ads;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.ads.c_2;
import com.torvetec.lib.TorvetecActivity;
import com.letang.plugin.R;

final  class AdmobListener implements c_2{
	/**
	 * Guards the one-time setup: later callbacks do nothing, so this listener never adds the
	 * banner to the layout twice.
	 */
	private boolean shown;
	/**
	 * Built as (showButton, delay) from showBanner.
	 */
	final boolean showButton,delay;
	
	AdmobListener(final boolean showButton,final boolean delay){
		this.showButton = showButton;
		this.delay = delay;
		shown = false;
	}
	
	public final void a() {
		if(!shown){
			shown = true;
			if(showButton){    //添加关闭按钮
				Button button = new Button(AdManager.context);  
				button.setBackgroundResource(R.drawable.ic_launcher);
				button.setOnClickListener(new ButtonListener(this));       //admobBanner关闭按钮绑定
				RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
						0,0);
				// Params start at 0 by 0; the button takes the launcher drawable's minimum size.
				Drawable d = AdManager.context.getResources().getDrawable(R.drawable.ic_launcher);
				buttonParams.width = d.getMinimumWidth();
				buttonParams.height = d.getMinimumHeight();
				// Right-aligns the button within 480 units scaled by scaleX. With scaleX 1.5 and
				// width 48, leftMargin is 672.
				buttonParams.leftMargin = (int)(480.0F * TorvetecActivity.instance.scaleX
						- buttonParams.width);
				AdManager.adView.addView(button,buttonParams);
			}
			
			// Without delay the banner is pinned to the layout bottom; with delay it gets default
			// wrap-content params and sits at the top left.
			if(!delay){
				RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				TorvetecActivity.layout.addView(AdManager.adView,bannerParams);
			}else{
				TorvetecActivity.layout.addView(AdManager.adView);
			}
		}
	}

	
}
