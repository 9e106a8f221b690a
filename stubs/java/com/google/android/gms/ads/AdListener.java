// Stand-in for the AdMob SDK: banner and native loader listener; a() is "loaded", c() "clicked".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
