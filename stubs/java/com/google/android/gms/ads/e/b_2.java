// Stand-in for the AdMob SDK: interstitial load callback; a(LoadAdError) failed, a(Object) loaded.
package com.google.android.gms.ads.e;

import com.google.android.gms.ads.LoadAdError;

public abstract class b_2 {
    public abstract void a(LoadAdError error);

    public abstract void a(Object interstitialAd);
}
