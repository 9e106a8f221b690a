// Stand-in for the AdMob SDK: banner sizes.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize a = new AdSize();
    public static final AdSize d = new AdSize();
}
