/*
 * Plays one action of an Animation at a position, advancing a tick counter once per draw call.
 * draw renders the current frame, moves the position by a per-tick step, checks whether the action
 * is on its final tick, then advances the frame and wraps back to frame 0. When the animation is
 * missing or not ready, drawing passes to a parent player at the same position. Once finished, the
 * player draws nothing, or its last frame if holdLastFrame is set, until setActionId restarts it.
 */
package com.torvetec.lib.anim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public final class AnimPlayer
{
  public static Paint paint = new Paint();
  private String logTag = "CC";

  private final int loopStart = 0;
  private final int loopEnd = 1;

  private Animation anim = null;
  private int actionId = -1;
  private float posX = 0.0F;
  private float posY = 0.0F;
  private int dx = 0;
  private int dy = 0;
  private boolean finished = false;
  private boolean flipped = false;
  private boolean frozen = false;
  private boolean holdLastFrame = false;
  // [0] = frame index within the action, [1] = ticks spent on that frame
  private short[] frameState = new short[2];
  private int delayFrames = 0;
  private AnimPlayer parent = null;

  public AnimPlayer(Animation animation, int mode)
  {
    this.anim = animation;
    this.actionId = mode;
    this.frameState[0] = 0;
    this.frameState[1] = 0;
    this.finished = false;
  }

  public AnimPlayer(Animation animation, int mode, int x, int y) {
    this.anim = animation;
    this.actionId = mode;
    this.posX = x;
    this.posY = y;
    this.frameState[0] = 0;
    this.frameState[1] = 0;
    this.finished = false;
  }

  /**
   * True when elapsed ticks equal the action's total ticks minus one, that is, on its final tick.
   * With frame durations 2 and 3 the total is 5, so state [1, 2] gives elapsed 2 + 2 = 4 and
   * returns true.
   */
  private boolean isLastFrame(Animation animation, int actionID, short[] state)
          throws Exception
  {
    if (animation == null)
    {
      throw new NullPointerException("anim is null");
    }
    if ((actionID >= animation.actionCount) || (actionID < 0))
    {
      throw new Exception("actionID is Error");
    }
    int total = 0;
    for (int j = 0; j < animation.actionFrameCounts[actionID]; j++) {
      total += (animation.actionData[(animation.actionOffsets[actionID] + (j << 1))] >> 10 & 0x1F);
    }

    if (computeElapsed(animation, actionID, state) == --total)
    {
      return true;
    }
    return false;
  }

  /**
   * Ticks since the action began: the durations of all frames before state[0], plus state[1].
   */
  private int computeElapsed(Animation animation, int actionID, short[] state)
          throws Exception
  {
    if (animation == null)
    {
      throw new NullPointerException("anim is null");
    }if ((this.actionId >= animation.actionCount) || (this.actionId < 0))
    {
      throw new Exception("actionID is Error");
    }
    int elapsed = 0;
    for (int j = 0; j < state[0]; j++) {
      elapsed += (animation.actionData[(animation.actionOffsets[actionID] + (j << 1))] >> 10 & 0x1F);
    }

    elapsed += state[1];
    return elapsed;
  }

  public final Animation getAnim()
  {
    return this.anim;
  }

  public final void setPosition(float x, float y)
  {
    this.posX = x;
    this.posY = y;
  }

  public final void setActionId(int actionID)
  {
    this.actionId = actionID;
    this.frameState[0] = 0;
    this.frameState[1] = 0;
    this.finished = false;
  }

  public final void draw(Canvas canvas) {
    AnimPlayer player = this;
    // A null anim passes the first test so that the ready check below can hand over to the parent;
    // an out-of-range actionId ends the loop and logs.
    while ((player.anim == null || player.actionId < player.anim.actionCount) && player.actionId >= 0) {
      if (player.finished) {
        if (player.holdLastFrame)
          player.anim.drawFrame(canvas, player.actionId, player.anim.actionFrameCounts[player.actionId] - 1, player.posX, player.posY, player.flipped, paint);
        return;
      }
      // when this animation is not ready, hand the position to the parent and draw that one
      if ((player.anim == null) || (!player.anim.isReady())) {
        if (player.parent == null)
          return;
        player.parent.setPosition(player.posX, player.posY);
        player = player.parent;
        continue;
      }
      try {
        player.anim.drawFrame(canvas, player.actionId, player.frameState[0], player.posX, player.posY, player.flipped, paint);

        player.posX += player.dx;
        player.posY += player.dy;
        // Completion is tested before the counters advance, so finished turns true on the draw
        // that shows the final tick. While delayFrames is positive, each draw counts it down
        // instead of testing.
        if (!player.frozen)
          if (player.delayFrames == 0)
            player.finished = player.isLastFrame(player.anim, player.actionId, player.frameState);
          else {
            player.delayFrames -= 1;
          }
        short[] state = player.frameState;
        state[1]++;
        int duration = player.anim.getFrameDuration(player.actionId, state[0]);
        // After duration ticks, playback moves to the next frame and wraps to 0 after the last
        // one; a 3-tick frame therefore shows on three draws.
        if (state[1] >= duration) {
          state[1] = 0;
          state[0]++;
          if (state[0] >= player.anim.actionFrameCounts[player.actionId])
            state[0] = 0;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    Log.w(player.logTag, "ActionID is Error!");
  }

  public final void drawFrame(Canvas canvas, int frameIndex) {
    this.anim.drawFrame(canvas, this.actionId, frameIndex, this.posX, this.posY, this.flipped, paint);
  }

  /**
   * Text that parses as a long goes to drawDigits; anything else goes to drawLetters, and an empty
   * string there draws nothing.
   */
  public final void drawString(Canvas canvas, String text)
  {
    try {
      Long.parseLong(text);
      this.anim.drawDigits(canvas, text, this.actionId, this.posX, this.posY);
    }
    catch (Exception e) {
      this.anim.drawLetters(canvas, text, this.actionId, this.posX, this.posY);
    }
  }

  public final void setAnim(Animation animation) {
    this.anim = animation;
  }

  /**
   * Rewinds to frame 0 but, unlike setActionId, leaves finished as it is.
   */
  public final void resetState() {
    this.frameState[0] = 0;
    this.frameState[1] = 0;
  }

  public final boolean isActionComplete() throws Exception
  {
    return isLastFrame(this.anim, this.actionId, this.frameState);
  }

  public final float getX()
  {
    return this.posX;
  }

  public final float getY() {
    return this.posY;
  }

  /**
   * Stops completion checks, so finished keeps its value while frames go on cycling.
   */
  public final void freeze() {
    this.frozen = true;
  }

  /**
   * Returns the live array, so changes to it move playback directly.
   */
  public final short[] getFrameState() {
    return this.frameState;
  }

  public final int getActionId()
  {
    return this.actionId;
  }
}
