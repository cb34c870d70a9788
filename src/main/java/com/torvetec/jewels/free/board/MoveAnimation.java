/*
 * Moves a widget, which must be an EffectSprite, toward a point in 33 ms ticks: start registers it
 * with UpdateRegistry, and each update adds a fixed step until the duration runs out, then snaps
 * to the target, calls onFinished and returns false.
 */
package com.torvetec.jewels.free.board;

import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.update.UpdateRegistry;
import com.torvetec.lib.update.Updatable;

public final class MoveAnimation implements Updatable
{
	boolean finished;
	float stepX;
	float stepY;
	float remaining;
	Widget target;
	int targetX;
	int targetY;
	private MoveAnimation(Widget target, int x, int y, float dur)
	{
		this.target = target;
		this.targetX = x;
		this.targetY = y;
		this.remaining = dur * 1000f;
		this.finished = false;
		// per-frame step for a 33 ms tick
		this.stepX = -(((float)(target.x - x)/(float)this.remaining)*33f);
		this.stepY = -(((float)(target.y - y)/(float)this.remaining)*33f);
		UpdateRegistry.register(this);
	}
	
	public static final void start(Widget target, int x, int y, float dur)
	{
		new MoveAnimation(target, x, y, dur);
	}

	@Override
	public final boolean update()
	{
		remaining -= 33;
		finished = remaining <= 0;
		if(finished)
		{
			((EffectSprite)target).setPosition(targetX, targetY);
			((EffectSprite)target).onFinished();
		}
		else
		{
			((EffectSprite)target).setPosition((int)(target.x + this.stepX), (int)(target.y + this.stepY));
		}
		return !finished;
	}
}
