// Stand-in for the AdMob SDK: rewarded ad load callback; a(LoadAdError) failed, a(Object) loaded.
package com.google.android.gms.ads.h;

import com.google.android.gms.ads.LoadAdError;

public abstract class c_2 {
    public abstract void a(LoadAdError error);

    public abstract void a(Object rewardedAd);
}
