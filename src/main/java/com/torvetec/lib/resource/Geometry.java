package com.torvetec.lib.resource;

public final class Geometry {
	/**
	 * True when (x, y) lies inside left..right and top..bottom, the right and bottom edges excluded.
	 */
	public static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
		return x >= left && x < right && y >= top && y < bottom;
	}
}
