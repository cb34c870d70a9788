// Stand-in for AdMob's ad size (obfuscated name kept as the app calls it).
package com.google.ads;

public final class g {
	/** The 320x50 banner. */
	public static final g b = new g(320, 50);
	public final int width;
	public final int height;

	private g(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
