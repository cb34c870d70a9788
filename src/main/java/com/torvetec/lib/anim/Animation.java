/*
 * Draws frames of a loaded animation onto a Canvas by cutting pieces out of shared atlas bitmaps,
 * with optional horizontal mirroring and one of eight rotate or mirror transforms per piece.
 * drawFrame walks a frame's parts and either draws a piece through drawRegion or expands a
 * sub-part through drawSubPart. drawLetters and drawDigits map each character of a string to a
 * frame of one action and lay the frames out left to right. A hold count starting at 1 rises with
 * retain and falls with release, which hands the bitmaps to ImageManager once the count reaches
 * zero.
 */
package com.torvetec.lib.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.torvetec.lib.resource.ImageManager;

public final class Animation extends AnimBase
{
  /**
   * Holds on this animation, starting with one for the category that created it; this is distinct
   * from AnimBase's lock counter.
   */
  private int lockCount = 1;
  private String logTag = "Animation";

  public Animation(String name) { super(name); }

  /**
   * Draws every piece of sub-part partIndex at the world position plus the frame part's offset
   * (dx, dy) plus the piece's own offset. When flip is set, the caller has already negated dx.
   */
  private void drawSubPart(Canvas g, int partIndex, float worldX, float worldY,
                 int dx, int dy, boolean flip, Paint paint) {
    for (int i = 0; i < (int)partCounts[partIndex]; i++) {
      int sprOff = partOffsets[partIndex] + i;

      short pieceIdx = subParts[sprOff].pieceIndex;
      int offX = subParts[sprOff].offsetX;
      short offY = subParts[sprOff].offsetY;
      int flipFlag = subParts[sprOff].transform;
      if ((offX & 0x8000) != 0) offX |= 0xFFFF0000;
      if ((offY & 0x8000) != 0) offY |= 0xFFFF0000;

      // Mirroring maps x to -x - drawn width. For example, offX 10 with width 20 becomes -30, so
      // the span 10..30 turns into -30..-10. Transforms 1, 3, 6 and 7 are rotated a quarter turn,
      // so their drawn width is the piece height.
      if (flip) {
        flipFlag = this.flipTable[flipFlag];
        if (flipFlag != 1 && flipFlag != 3 && flipFlag != 6 && flipFlag != 7) {
          offX = -offX - this.pieces[pieceIdx].width;
        } else {
          offX = -offX - this.pieces[pieceIdx].height;
        }
      }

      float px = worldX + offX + dx;
      float py = worldY + offY + dy;
      SharedBitmap sharedBitmap = this.bitmaps[this.pieces[pieceIdx].atlasIndex];
      Piece piece = this.pieces[pieceIdx];

      drawRegion(g, sharedBitmap, piece, px, py, flipFlag, paint);
    }
  }

  /**
   * Draws the piece's atlas region with its top-left at (worldX, worldY) after applying the
   * transform, and skips null bitmaps. Each case turns around that point and then shifts the
   * drawing box so the result covers the same area. For transform 2, the 180-degree turn maps the
   * box from (worldX - w, worldY - h) onto the screen area from (worldX, worldY) to (worldX + w,
   * worldY + h).
   */
  private static void drawRegion(Canvas g, SharedBitmap sharedBitmap, Piece piece, float worldX, float worldY, int transform, Paint paint) {
    if (sharedBitmap != null) {
      Bitmap bitmap = sharedBitmap.getBitmap();
      if (bitmap != null) {
        float pieceX = piece.x;
        float pieceY = piece.y;
        short pieceW = piece.width;
        short pieceH = piece.height;
        try {
          g.save();

          // Values outside 1 to 7 are drawn untransformed.
          switch (transform) {
            case 0:
            default:
              break;
            case 1:
              g.rotate(270.0F, worldX, worldY);
              worldX -= pieceW;
              break;
            case 2:
              g.rotate(180.0F, worldX, worldY);
              worldX -= pieceW;
              worldY -= pieceH;
              break;
            case 3:
              g.rotate(90.0F, worldX, worldY);
              worldY -= pieceH;
              break;
            case 4:
              g.scale(-1.0F, 1.0F, worldX, worldY);
              worldX -= pieceW;
              break;
            case 5:
              g.scale(-1.0F, 1.0F, worldX, worldY);
              g.rotate(180.0F, worldX, worldY);
              worldY -= pieceH;
              break;
            case 6:
              g.scale(-1.0F, 1.0F, worldX, worldY);
              g.rotate(270.0F, worldX, worldY);
              worldY -= pieceH;
              worldX -= pieceW;
              break;
            case 7:
              g.scale(-1.0F, 1.0F, worldX, worldY);
              g.rotate(90.0F, worldX, worldY);
          }

          // draw only the piece's region of the atlas bitmap
          g.clipRect(worldX, worldY, worldX + pieceW, worldY + pieceH);

          // Shifting by the piece's atlas position lines its region up with the clip box, so the
          // rest of the atlas is cut away.
          g.drawBitmap(bitmap, worldX - pieceX, worldY - pieceY, paint);
          g.restore();
        } catch (Exception ex) {
          Log.e("Graphics", "drawRegion");
          ex.printStackTrace();
          // Restoring here as well keeps the canvas save and restore calls balanced when drawing
          // throws.
          g.restore();
        }
      }
    }
  }

  /**
   * Draws frame 0 of the action, unmirrored and with no Paint.
   */
  public final void drawAction(Canvas g, int actionID, float worldX, float worldY) {
    drawFrame(g, actionID, 0, worldX, worldY, false, null);
  }

  public final void drawFrame(Canvas g, int actionID, int frameIndex, float worldX, float worldY, boolean flip, Paint paint) {
    if (actionID >= this.actionCount || actionID < 0) {
      Log.w(this.logTag, "ActionID is Error!");
      return;
    }

    int frameId = (this.actionData[this.actionOffsets[actionID] + (frameIndex << 1)] >> 0) & 0x3FF;

    for (int j = 0; j < (int)this.frameLengths[frameId]; j++) {
      int idx = this.frameOffsets[frameId] + j;
      int pieceIdx = this.frameParts[idx].pieceIndex;
      int offX = this.frameParts[idx].offsetX;
      int offY = this.frameParts[idx].offsetY;
      int transform = this.frameParts[idx].transform;

      if ((offX & 0x8000) != 0) offX |= 0xFFFF0000;
      if ((offY & 0x8000) != 0) offY |= 0xFFFF0000;

      if ((pieceIdx & 0x8000) != 0) pieceIdx |= 0xFFFF0000;
      // For a sub-part, only the offset is negated, with no width subtracted, because drawSubPart
      // mirrors each of its pieces. A sub-part at offset 10 holding a piece at 0 with width 20
      // spans 10..30; flipped, it becomes -10 + (-0 - 20) and spans -30..-10.
      if (pieceIdx < 0) {
        if (flip) offX = -offX;
        drawSubPart(g, Math.abs(pieceIdx) - 1, worldX, worldY, offX, offY, flip, paint);
        continue;
      }

      if (flip) {
        transform = this.flipTable[transform];
        if (transform != 1 && transform != 3 && transform != 6 && transform != 7) {
          offX = -offX - this.pieces[pieceIdx].width;
        } else {
          offX = -offX - this.pieces[pieceIdx].height;
        }
      }

      float px = worldX + offX;
      float py = worldY + offY;
      SharedBitmap sharedBitmap = this.bitmaps[this.pieces[pieceIdx].atlasIndex];
      Piece piece = this.pieces[pieceIdx];

      drawRegion(g, sharedBitmap, piece, px, py, transform, paint);
    }
  }

  public final void drawLetters(Canvas g, String text, int actionID, float worldX, float worldY) {
    if (actionID >= this.actionCount || actionID < 0) {
      Log.w(this.logTag, "ActionID is Error!");
      return;
    }

    // getBytes uses the platform default charset and each byte is treated as one character, so 'A'
    // (65) selects frame 1 of the action.
    byte[] bytes = text.getBytes();
    float drawX = worldX;
    for (int j = 0; j < bytes.length; j++) {
      // each character selects a frame of the action, counted from '@'
      int frameId = this.actionData[this.actionOffsets[actionID] + (bytes[j] - 64 << 1)] >> 0;
      frameId &= 1023;

      // Each part's x offset also moves the pen, so the next character starts at this one's start
      // plus the sum of its parts' offsets; one part at offX 12 puts the next character 12 further
      // right.
      for (byte value = 0; value < this.frameLengths[frameId]; value++) {
        int idx = this.frameOffsets[frameId] + value;

        int pieceIdx = this.frameParts[idx].pieceIndex;
        int offX = this.frameParts[idx].offsetX;
        int offY = this.frameParts[idx].offsetY;
        int transform = this.frameParts[idx].transform;
        if ((offX & 0x8000) != 0) {
          offX |= 0xFFFF0000;
        }
        if ((offY & 0x8000) != 0) {
          offY |= 0xFFFF0000;
        }

        if ((pieceIdx & 0x8000) != 0) {
          pieceIdx |= 0xFFFF0000;
        }

        if (pieceIdx < 0) {
          // Sub-parts here are drawn unmirrored and with no Paint, like the pieces.
          drawSubPart(g, Math.abs(pieceIdx) - 1, drawX, worldY, offX, offY, false, null);
        }
        else {
          SharedBitmap sharedBitmap = this.bitmaps[this.pieces[pieceIdx].atlasIndex];
          Piece piece = this.pieces[pieceIdx];

          drawRegion(g, sharedBitmap, piece, drawX + offX, worldY + offY, transform, null);
        }
        worldX += offX;
      }
      drawX = worldX;
    }
  }

  /**
   * Returns the whole atlas if the action's first frame is a single piece that covers it, or a new
   * bitmap cut from the atlas if the piece covers only part of it. Returns null when that frame
   * has more than one part, is a sub-part or has no loaded atlas.
   */
  public final Bitmap getActionBitmap(int actionID) throws Exception {
    Bitmap result = null;
    if (actionID >= this.actionCount || actionID < 0) {
      throw new Exception("actionID is Error");
    }

    int frameID = (this.actionData[this.actionOffsets[actionID] + 0] >> 0) & 0x3FF;

    if ((int)this.frameLengths[frameID] == 1) {
      int idx = this.frameOffsets[frameID] + 0;

      int pieceIdx = this.frameParts[idx].pieceIndex;
      short offX = this.frameParts[idx].offsetX;
      short offY = this.frameParts[idx].offsetY;
      if ((pieceIdx & 0x8000) != 0) pieceIdx |= 0xFFFF0000;

      if (pieceIdx >= 0) {
        SharedBitmap sharedBitmap = this.bitmaps[this.pieces[pieceIdx].atlasIndex];
        if (sharedBitmap != null) {
          Piece piece = this.pieces[pieceIdx];
          result = sharedBitmap.getBitmap();
          // These clamps write into the shared Piece, so later drawing uses the clamped rectangle
          // too; on a 64-pixel-wide atlas, a piece at x 40 with width 40 keeps width 24.
          if (piece.x < 0) piece.x = 0;
          if (piece.y < 0) piece.y = 0;

          if (result != null) {
            // clamp the piece to the bitmap bounds
            if (piece.x + piece.width > result.getWidth())
              piece.width = (short)(result.getWidth() - piece.x);
            if (piece.y + piece.height > result.getHeight())
              piece.height = (short)(result.getHeight() - piece.y);

            if ((piece.x != 0) || (piece.y != 0) || (piece.width != result.getWidth()) || (piece.height != result.getHeight()))
              result = Bitmap.createBitmap(result, piece.x, piece.y, piece.width, piece.height);
          }
        }
      }
    }
    return result;
  }

  public final void drawDigits(Canvas g, String text, int actionID, float worldX, float worldY) {
    if (actionID >= this.actionCount || actionID < 0) {
      Log.w(this.logTag, "ActionID is Error!");
      return;
    }

    // Each byte minus '0' picks the frame, so '7' selects frame 7 of the action.
    byte[] bytes = text.getBytes();
    float drawX = worldX;

    for (int i = 0; i < bytes.length; i++) {
      // each digit selects a frame of the action, counted from '0'
      int frameId = this.actionData[this.actionOffsets[actionID] + (bytes[i] - 48 << 1)] >> 0;
      frameId &= 1023;

      for (byte value = 0; value < this.frameLengths[frameId]; value++) {
        int idx = this.frameOffsets[frameId] + value;

        short storedIdx = this.frameParts[idx].pieceIndex;
        int offX = this.frameParts[idx].offsetX;
        int offY = this.frameParts[idx].offsetY;
        int transform = this.frameParts[idx].transform;
        if ((offX & 0x8000) != 0) offX |= 0xFFFF0000;
        if ((offY & 0x8000) != 0) offY |= 0xFFFF0000;

        int pieceIdx;
        if ((storedIdx & 0x8000) != 0) {
          pieceIdx = storedIdx | 0xFFFF0000;
        } else {
          pieceIdx = storedIdx;
        }
        if (pieceIdx < 0) {
          drawSubPart(g, Math.abs(pieceIdx) - 1, drawX, worldY, offX, offY, false, null);
        }
        else {
          SharedBitmap sharedBitmap = this.bitmaps[this.pieces[pieceIdx].atlasIndex];
          Piece piece = this.pieces[pieceIdx];

          drawRegion(g, sharedBitmap, piece, drawX + offX, worldY + offY, transform, null);
        }
        // The advance is the sum of the widths of the digit frame's pieces; a sub-part adds the
        // width of its box.
        worldX += pieceIdx < 0 ? getSubPartBounds(Math.abs(pieceIdx) - 1, 0, 0).width()
            : this.pieces[pieceIdx].width;
      }
      // The next digit starts after the advance. For "12" with single 8-wide pieces at offset 0,
      // '1' is drawn at worldX and '2' at worldX + 8.
      drawX = worldX;
    }
  }

  public final void retain() {
    this.lockCount += 1;
  }

  /**
   * AnimCache.clearCategory calls this once for each category that drops this animation.
   */
  public final void release() {
    this.lockCount -= 1;

    // free the bitmaps once no holder is left
    if (this.lockCount <= 0) {
      for (SharedBitmap sharedBitmap : this.bitmaps) {
        ImageManager.releaseImage(sharedBitmap);
      }

      for (SharedBitmap[] group : this.bitmapGroups) {
        for (SharedBitmap sharedBitmap : group) {
          ImageManager.releaseImage(sharedBitmap);
        }
      }
    }
  }
}
