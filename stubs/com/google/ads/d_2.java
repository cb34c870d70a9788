// Stand-in for AdMob's ad request (obfuscated name kept as the app calls it).
package com.google.ads;

public class d_2 {
}
