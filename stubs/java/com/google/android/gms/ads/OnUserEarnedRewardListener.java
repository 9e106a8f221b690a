// Stand-in for the AdMob SDK: reward listener of rewarded and rewarded interstitial ads.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(com.google.android.gms.ads.h.a_2 rewardItem);
}
