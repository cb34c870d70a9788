/*
 * Holds the decoded data of one animation: pieces (rectangles on atlas bitmaps), frames built from
 * frame parts, actions that list frames with durations, and sub-parts that group several pieces so
 * one frame part can reuse them. Offsets and piece indexes are stored as 16-bit values and
 * sign-extended when read. getActionBounds and getSubPartBounds compute bounding boxes for an
 * action's first frame. applyScale rescales the geometry to the screen. A loaded flag together
 * with a lock counter decides whether the animation may be drawn.
 */
package com.torvetec.lib.anim;

import android.graphics.Rect;

import com.torvetec.lib.TorvetecActivity;

public class AnimBase {

    public static short[]   rectBuffer = new short[4];
    public static short[]   spareRectBuffer = new short[4];

    /**
     * Number of frames in each action, indexed by action id; AnimPlayer uses it to wrap playback
     * and to sum durations.
     */
    public byte[]    actionFrameCounts;
    public short     heightTotal;
    public short     frameTotal;
    public short     sizeTotal;
    public SubPart[] subParts;
    public Piece[]   pieces;
    /**
     * Two shorts per frame of an action, starting at actionOffsets[action]. In the first short,
     * the low 10 bits hold the frame id and bits 10 to 14 the duration in ticks, so 0x0C05 is
     * frame 5 shown for 3 ticks.
     */
    public short[]   actionData;
    public short[]   extraOffsets;
    public short     blockCount;
    public short[]   actionOffsets;
    public short     actionCount;
    public short[]   frameOffsets;
    public byte[]    frameInfo;
    public short     pieceCount;
    public short     widthTotal;
    public short     actionDataSize;
    public int       spriteCount;
    public short[]   extraData;
    /**
     * Piece count of each sub-part; that sub-part's entries start at subParts[partOffsets[part]].
     */
    public byte[]    partCounts;
    public short[]   partOffsets;
    /**
     * Part count of each frame; that frame's parts start at frameParts[frameOffsets[frame]].
     */
    public byte[]    frameLengths;
    public SubPart[] frameParts;
    public byte[]    actionInfo;
    public SharedBitmap[][] bitmapGroups;
    /**
     * Atlas bitmaps, indexed by Piece.atlasIndex.
     */
    public SharedBitmap[]   bitmaps;
    public byte[]           partIndexes;
    public String           animName;

    // Maps a transform to its horizontally mirrored counterpart
    public final byte[] flipTable = { 4, 6, 5, 7, 0, 2, 1, 3 };

    /**
     * Count of outstanding lock() calls; isReady needs it at zero. This is a separate field from
     * Animation's own lockCount, which counts cache holds.
     */
    private int lockCount = 0;
    private boolean loaded = false;

    private String tag = "AnimBase";

    // ------------------------------------------------------------------

    AnimBase(String name) {
        animName = name;
    }

    // ------------------------------------------------------------------

    final Rect getSubPartBounds(int partIdx, int dx, int dy) {
        Rect bounds = new Rect();
        int minX =  65535;
        int minY =  65535;
        int maxX = -65535;
        int maxY = -65535;

        for (int i = 0; i < (int)partCounts[partIdx]; i++) {
            int sprOff = partOffsets[partIdx] + i;

            short pieceIdx = subParts[sprOff].pieceIndex;
            int offX = subParts[sprOff].offsetX;
            short offY = subParts[sprOff].offsetY;
            // sign-extend the stored 16-bit offsets
            if ((offX & 0x8000) != 0) offX |= 0xFFFF0000;
            if ((offY & 0x8000) != 0) offY |= 0xFFFF0000;

            offX += 0;
            int px = dx + offX;
            offY += 0;
            int py = dy + offY;

            short w = pieces[pieceIdx].width;
            short h = pieces[pieceIdx].height;

            if (minX > px)     minX = px;
            if (minY > py)     minY = py;
            if (maxX < px + w) maxX = px + w;
            if (maxY < py + h) maxY = py + h;

            bounds.left   = (short) minX;
            bounds.top    = (short) minY;
            bounds.right  = (short) maxX;
            bounds.bottom = (short) maxY;
        }
        return bounds;
    }

    // ------------------------------------------------------------------

    public final int getFrameDuration(int actionID, int frameIndex) {
        // Duration in ticks of the frameIndex-th frame of the action, taken from bits 10 to 14 of
        // its first actionData short, so it ranges from 0 to 31.
        return (actionData[actionOffsets[actionID] + (frameIndex << 1)] >> 10) & 0x1F;
    }

    // ------------------------------------------------------------------

    public final Rect getActionBounds(int actionID) {
        try {
            if (actionID >= actionCount || actionID < 0) {
                throw new Exception("actionID is Error");
            }

            Rect result = new Rect();
            int right  = -65535;
            int bottom = -65535;
            int left   =  65535;
            int top    =  65535;

            int frameID = (actionData[actionOffsets[actionID] + 0] >> 0) & 0x3FF;

            for (int i = 0; i < (int)frameLengths[frameID]; i++) {
                int idx = frameOffsets[frameID] + i;

                int  pieceIdx = frameParts[idx].pieceIndex;
                int  xOff     = frameParts[idx].offsetX;
                int  yOff     = frameParts[idx].offsetY;

                if ((xOff & 0x8000) != 0) xOff |= 0xFFFF0000;
                if ((yOff & 0x8000) != 0) yOff |= 0xFFFF0000;
                if ((pieceIdx & 0x8000) != 0) pieceIdx |= 0xFFFF0000;

                // a negative index refers to a sub-part, a positive one to a single piece
                if (pieceIdx < 0) {
                    // Sub-part references are stored as -(part + 1), so -1 means sub-part 0; the
                    // frame part's offset becomes the sub-part's origin.
                    int partIdx = Math.abs(pieceIdx) - 1;
                    Rect partBounds = getSubPartBounds(partIdx, xOff, yOff);

                    if (left   > partBounds.left)   left   = partBounds.left;
                    if (top    > partBounds.top)    top    = partBounds.top;
                    if (right  < partBounds.right)  right  = partBounds.right;
                    if (bottom < partBounds.bottom) bottom = partBounds.bottom;
                } else {
                    short w = pieces[pieceIdx].width;
                    short h = pieces[pieceIdx].height;

                    int px = xOff + 0;
                    int py = yOff + 0;

                    if (left   > px)     left   = px;
                    if (top    > py)     top    = py;
                    if (right  < px + w) right  = px + w;
                    if (bottom < py + h) bottom = py + h;
                }
            }

            // Narrowed to short to match the 16-bit offsets; values outside that range wrap.
            result.left   = (short) left;
            result.top    = (short) top;
            result.right  = (short) right;
            result.bottom = (short) bottom;
            return result;

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // ------------------------------------------------------------------

    public final void applyScale() {
        // Scales pieces, frame-part and sub-part offsets in place and truncates toward zero (width
        // 15 at scale 1.5 becomes 22). Each call scales again, so run it once per animation.
        for (int i = 0; i < pieces.length; i++) {
            Piece p = pieces[i];
            p.x = (short)(p.x * TorvetecActivity.instance.scaleX);
            p.y = (short)(p.y * TorvetecActivity.instance.scaleY);
            p.width = (short)(p.width * TorvetecActivity.instance.scaleX);
            p.height = (short)(p.height * TorvetecActivity.instance.scaleY);
        }
        for (int i = 0; i < frameParts.length; i++) {
            SubPart sp = frameParts[i];
            sp.offsetX = (short)(sp.offsetX * TorvetecActivity.instance.scaleX);
            sp.offsetY = (short)(sp.offsetY * TorvetecActivity.instance.scaleY);
        }
        // subParts may be null for an animation without sub-parts, whereas pieces and frameParts
        // are read unconditionally.
        for (int i = 0; subParts != null && i < subParts.length; i++) {
            SubPart sp = subParts[i];
            sp.offsetX = (short)(sp.offsetX * TorvetecActivity.instance.scaleX);
            sp.offsetY = (short)(sp.offsetY * TorvetecActivity.instance.scaleY);
        }
    }

    // ------------------------------------------------------------------

    public final boolean isReady() {
        // True only after markLoaded and while no lock() call is outstanding; AnimPlayer.draw
        // hands drawing to its parent player when this is false.
        return loaded && lockCount == 0;
    }

    public final void markLoaded() {
        loaded = true;
    }

    public final void lock() {
        lockCount++;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
