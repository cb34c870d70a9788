// Stand-in for AdMob's ad listener (obfuscated name kept as the app calls it); a() is "ad received".
package com.google.ads;

public interface c_2 {
	void a();
}
