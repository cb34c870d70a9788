/*
 * Runs the game against a bitmap surface and plays a script of steps, saving screenshots under
 * target/play. The looper is advanced only as far as real time has passed, so the game's
 * real-clock timers fire on time. The looper runs, touches and screenshot reads all take the
 * holder's lock. System.exit is turned into ExitCalled, which ends the script without ending the
 * JVM.
 */
package com.torvetec.jewels.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.form.widget.EditNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game in its host and plays a script of steps from the file named by -Dplay.script:
 * tap X Y, drag X1 Y1 X2 Y2, wait MS, type TEXT, back, pause, resume, shot NAME, log.
 * Run with: mvn -q test -Dtest=Play -Dplay.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Play {
	/** The device's surface: GameView's render loop draws into this bitmap. */
	static final class BitmapHolder implements SurfaceHolder {
		/**
		 * lockCanvas hands out a canvas over this same bitmap every time, and unlockCanvasAndPost
		 * does nothing, so the bitmap always holds the last frame drawn.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) { }
		public Rect getSurfaceFrame() { return new Rect(0, 0, 800, 480); }
		public Surface getSurface() { return null; }
		public void addCallback(Callback callback) { }
		public void removeCallback(Callback callback) { }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean screenOn) { }
	}

	/**
	 * Thrown from checkExit, so a System.exit call unwinds up to the catch in play instead of
	 * stopping the JVM.
	 */
	static final class ExitCalled extends SecurityException {
		ExitCalled(int status) { super("System.exit(" + status + ")"); }
	}

	private final BitmapHolder holder = new BitmapHolder();
	/**
	 * The real time up to which the main looper has been run; catchUp advances it.
	 */
	private long clock = System.currentTimeMillis();

	/** Runs the main looper up to the real time now, so its timers keep pace with the clock. */
	private void catchUp() {
		long now = System.currentTimeMillis();
		synchronized (holder) {
			// Advances the looper by exactly the real time since the last catch-up, so after a 10
			// ms sleep it runs about 10 ms of timers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		}
		clock = now;
	}

	private void waitMs(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Short sleeps keep the looper no more than about 10 ms behind the real clock during a
			// wait.
			Thread.sleep(10);
			catchUp();
		}
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		// Between frames, as the device's input and render threads take turns on the surface.
		synchronized (holder) {
			TorvetecActivity.gameView.dispatchTouchEvent(e);
		}
		e.recycle();
	}

	@Test
	public void play() throws Exception {
		String script = System.getProperty("play.script");
		if (script == null) {
			throw new IllegalArgumentException("name the script with -Dplay.script=FILE");
		}
		// Every media file reports an hour's length, so music that the game starts keeps playing
		// through the script.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new ExitCalled(status); }
		});
		ActivityController<JewelsActivity> controller = Robolectric.buildActivity(JewelsActivity.class).setup();
		// Hands GameView this holder, so its frames land in the bitmap that shot saves.
		TorvetecActivity.gameView.surfaceCreated(holder);
		File out = new File("target/play");
		out.mkdirs();
		try {
			for (String line : Files.readAllLines(Paths.get(script))) {
				// The command is split from the rest of the line; type uses that rest whole, so
				// its spaces are kept.
				String[] a = line.trim().split("\\s+", 2);
				String[] n = a.length > 1 ? a[1].split("\\s+") : new String[0];
				// Blank lines and lines starting with "#" are skipped.
				if (a[0].isEmpty() || a[0].startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				switch (a[0]) {
				case "tap":
					touch(MotionEvent.ACTION_DOWN, Float.parseFloat(n[0]), Float.parseFloat(n[1]));
					touch(MotionEvent.ACTION_UP, Float.parseFloat(n[0]), Float.parseFloat(n[1]));
					break;
				case "drag":
					float x1 = Float.parseFloat(n[0]), y1 = Float.parseFloat(n[1]);
					float x2 = Float.parseFloat(n[2]), y2 = Float.parseFloat(n[3]);
					touch(MotionEvent.ACTION_DOWN, x1, y1);
					// Five moves at fifths of the path, 20 ms apart: a drag from (100,100) to
					// (200,100) moves through x = 120, 140, 160, 180 and 200.
					for (int i = 1; i <= 5; i++) {
						touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
						waitMs(20);
					}
					touch(MotionEvent.ACTION_UP, x2, y2);
					break;
				case "wait":
					waitMs(Long.parseLong(n[0]));
					break;
				case "type":
					// With no text after type, the field is cleared.
					EditNode.editText.setText(a.length > 1 ? a[1] : "");
					break;
				case "back":
					controller.get().onBackPressed();
					break;
				case "pause":
					controller.pause();
					break;
				case "resume":
					controller.resume();
					break;
				case "shot":
					try (FileOutputStream o = new FileOutputStream(new File(out, n[0] + ".png"))) {
						synchronized (holder) {
							// Compressed under the holder's lock, so no touch or looper step from
							// this test runs mid-copy.
							holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
						}
					}
					System.out.println("  saved target/play/" + n[0] + ".png");
					break;
				case "log":
					System.out.println("  forms: " + Host.forms());
					break;
				default:
					// An unknown command stops the run, naming the whole line.
					throw new IllegalArgumentException("unknown step: " + line);
				}
				// Each step is followed by 50 ms of real time and looper progress before the next
				// one.
				waitMs(50);
			}
		} catch (ExitCalled e) {
			// Ending the process through the exit dialog ends the script quietly rather than
			// failing.
			System.out.println("  the game ended the process: " + e.getMessage());
		} finally {
			// Detaching the surface and removing the manager run even when a step fails, so later
			// tests get a normal System.exit.
			TorvetecActivity.gameView.surfaceDestroyed(holder);
			System.setSecurityManager(null);
		}
	}
}
