// Stand-in for the AdMob SDK: banner sizes, each a height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize LARGE_BANNER = new AdSize(100);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
