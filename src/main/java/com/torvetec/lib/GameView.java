/*
 * Renders the game on its own thread and maps lifecycle, back-key and gesture events to numbered
 * commands. surfaceCreated starts a loop that clears each frame to black and lets FormManager draw
 * it, until surfaceDestroyed clears running. handleCommand stores the type in state, then opens
 * forms, pauses or resumes TaskScheduler and music, or exits. Touches reach the gesture detector
 * through TouchListener, and onTouchEvent passes them to FormManager.
 */
package com.torvetec.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvetec.jewels.free.board.Game;
import com.torvetec.jewels.free.board.GameConfig;
import com.torvetec.lib.ads.AdManager;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.EditNode;
import com.torvetec.lib.resource.ActionRegistry;
import com.torvetec.lib.resource.TaskScheduler;

public class GameView extends SurfaceView implements SurfaceHolder.Callback,Runnable{
	/**
	 * Last type passed to handleCommand, set even for gesture commands (8) and unknown types;
	 * pauseGame reads it.
	 */
	private int state = 0;
	private int previousState = 0;
	protected Game exitTimer;
	protected volatile boolean running;
	protected SurfaceHolder holder;
	protected GestureDetector gestureDetector;
	protected PaintFlagsDrawFilter drawFilter;
	public GameView(Context context) {
		super(context);
		setFocusable(true);// 获得新焦点
		setFocusableInTouchMode(true);// 触摸时获得新焦点
		setLongClickable(true);
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		exitTimer = Game.getInstance();
		gestureDetector = new GestureDetector(context, new GestureListener());
		setOnTouchListener(new TouchListener(this));
		getHolder().addCallback(this);
		FormManager.clearImages();
	}

	/**
	 * Skips the pause form when the last command was back (9) or exit (1), so the onPause that
	 * follows a back press leaves that flow alone.
	 */
	public final void pauseGame() {
		switch(state){
		case 9:
		case 1:
			break;
		default:
			handleCommand(4,0);
		}
	}
	
	  public boolean handleCommand(int type,int index){
		  previousState = state;
		  state = type;
		  switch(type){
			  case 9://返回键
				   TorvetecActivity.layout.removeView(EditNode.editText);
				   if(GameConfig.networkAvailable){//提示插屏广告条件
					   AdManager.airpush.c();
					   TaskScheduler.addTimer(exitTimer, 5000, (byte) 1);
				   }else{
					    FormManager.open("exit");
				   }
				  
				break;
			  case 1://退出程序
				 ActionRegistry.saveToFile();
				 System.exit(index);
				break;
			case 4://暂停
				TaskScheduler.pause();
				Platform.pauseMusic();
				ActionRegistry.saveToFile();
				TorvetecActivity.layout.removeView(EditNode.editText);
				FormManager.open("pause");
				break;
			case 6://加载
				FormManager.open("loading");
				// Loading runs on a separate thread, so this call returns while LoadingThread
				// opens the main form and closes the loading one.
				LoadingThread thread = new LoadingThread(this);
				thread.start();
				break;
			case 7://恢复
				TaskScheduler.resume();
				Platform.resumeMusic();
				break;
			case 8://手势事件
				// Only case that returns a computed value; GestureListener returns it as whether
				// the gesture was consumed.
				return FormManager.hasActiveDialog();
			case 2://主页面
				FormManager.open("main");
				break;
			case 3://退出页面
				TorvetecActivity.layout.removeView(EditNode.editText);
				FormManager.open("exit");
				break;
			default:
				return false;
		  }
		  return true;
	  }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		FormManager.onTouch(event);
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		running = true;
		this.holder = holder;
		// A new render thread starts for each created surface; the previous one leaves its loop
		// once surfaceDestroyed clears running.
		new Thread(this).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}
	
	@Override
	public void run() {
		Canvas c = null;
		while (running) {
			long oldTime = System.currentTimeMillis();
			synchronized (holder) {
				try {
					c = holder.lockCanvas();
					c.drawColor(Color.BLACK);
					c.setDrawFilter(drawFilter);
					FormManager.draw(c);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}

			long offset = System.currentTimeMillis() - oldTime;

			// Frame budget of 40 ms: a draw taking 15 ms sleeps 25 ms, and one taking 40 ms or
			// more does not sleep, so the loop runs at most about 25 frames per second.
			if (40 - offset > 0) {
				try {
					Thread.sleep(40-offset);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
