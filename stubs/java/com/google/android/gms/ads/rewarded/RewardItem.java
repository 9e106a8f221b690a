// Stand-in for the AdMob SDK: reward item.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public int getAmount() {
        return 1;
    }

    public String getType() {
        return "";
    }
}
