package com.torvetec.lib.anim;

/**
 * One part of a frame or sub-part: a piece (or, when negative, a sub-part) drawn at an offset with
 * a transform code 0-7.
 */
public final class SubPart {
	public byte transform;
	public short pieceIndex;
	public short offsetX;
	public short offsetY;
}
