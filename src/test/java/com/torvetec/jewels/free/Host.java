package com.torvetec.jewels.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part in tests: starts the activity as a device would, draws frames on an 800x480
 * bitmap, feeds touches through the view and runs the main looper's timers.
 */
public final class Host {
	public static final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	public static ActivityController<JewelsActivity> controller;

	/** Starts the game on a fresh process state and waits for the main menu. */
	public static JewelsActivity start() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		reset("com.torvetec.lib.form.FormManager", "formStack", new Vector());
		reset("com.torvetec.lib.resource.ActionRegistry", "values", new HashMap());
		reset("com.torvetec.lib.resource.ActionRegistry", "tempValues", new HashMap());
		reset("com.torvetec.lib.resource.TaskScheduler", "timers", new ConcurrentHashMap());
		reset("com.torvetec.lib.resource.TaskScheduler", "handler", null);
		reset("com.torvetec.lib.ads.AdManager", "adView", null);
		reset("com.torvetec.lib.audio.Platform", "soundPool", null);
		reset("com.torvetec.lib.audio.Platform", "soundIds", null);
		reset("com.torvetec.lib.form.widget.EditNode", "editText", null);
		com.torvetec.lib.update.UpdateRegistry.clearAll();
		com.torvetec.jewels.free.board.GameConfig.networkAvailable = false;
		com.torvetec.lib.ads.AdManager.airpush = null;
		controller = Robolectric.buildActivity(JewelsActivity.class).setup();
		waitFor("main");
		return controller.get();
	}

	private static void reset(String cls, String field, Object value) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<FormWidget> stack() {
		try {
			Field f = FormManager.class.getDeclaredField("formStack");
			f.setAccessible(true);
			return new ArrayList<FormWidget>((Vector) f.get(null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static List<String> forms() {
		List<String> names = new ArrayList<String>();
		for (FormWidget form : stack()) {
			names.add(form.name);
		}
		return names;
	}

	public static FormWidget top() {
		List<FormWidget> s = stack();
		return s.get(s.size() - 1);
	}

	/** Draws frames and lets the main looper's timers run, until the named form is on top. */
	public static FormWidget waitFor(String name) {
		for (int i = 0; i < 500; i++) {
			if (!stack().isEmpty() && top().name.equals(name)) {
				return top();
			}
			frames(1);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("form " + name + " never on top: " + forms());
	}

	/** One frame is drawn as GameView.run draws it, then 40 ms pass on the main looper. */
	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			Canvas c = new Canvas(screen);
			c.drawColor(0xff000000);
			FormManager.draw(c);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	/** The game's timers compare the real clock: the main looper runs until ms have really passed. */
	public static void waitReal(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		TorvetecActivity.gameView.dispatchTouchEvent(e);
		e.recycle();
	}

	public static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** Reads a field of the game's own objects, as the game holds it. */
	public static Object field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Reads a static field of one of the game's classes. */
	public static Object field(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The text that a label of the top form shows. */
	public static String text(String name) {
		return top().findByName(name).label.toString();
	}

	/** Centre of board cell (row, col): the block sits at (310, 2), cells are 57 px after a 10 px margin. */
	public static void tapCell(int row, int col) {
		tap(310 + 10 + 57 * col + 28, 2 + 10 + 57 * row + 28);
	}

	/**
	 * A saved board in the game's own "letter%state%counter&" form: no runs of three, except a
	 * planted move in row 0 (letter 5 at columns 0, 2 and 3; swapping columns 0 and 1 lines them
	 * up). Each override is "row,col=letter%state%counter".
	 */
	public static String board(String... overrides) {
		String[] cells = new String[64];
		for (int i = 0; i < 64; i++) {
			int row = i / 8, col = i % 8;
			int letter = row == 0 && (col == 0 || col == 2 || col == 3) ? 5 : (3 * row + col) % 5;
			cells[i] = letter + "%0%-1";
		}
		for (String o : overrides) {
			String[] kv = o.split("=");
			String[] rc = kv[0].split(",");
			cells[Integer.parseInt(rc[0]) * 8 + Integer.parseInt(rc[1])] = kv[1];
		}
		StringBuilder b = new StringBuilder();
		for (String c : cells) {
			b.append(c).append('&');
		}
		return b.toString();
	}

	/** Taps the centre of the named widget of the top form. */
	public static void tap(String name) {
		Widget w = top().findByName(name);
		tap(w.x + w.width / 2, w.y + w.height / 2);
	}
}
