package com.torvetec.lib.anim;

/**
 * A rectangle of one atlas image: atlasIndex picks the image, x and y its corner in it.
 */
public final class Piece {
	public byte atlasIndex;
	public short x;
	public short y;
	public short width;
	public short height;
}
