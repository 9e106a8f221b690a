// Stand-in for the AdMob SDK: load error (never raised, every load succeeds).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
