// Stand-in for the AdMob SDK: rewarded interstitial ad; loads blank on the main thread a round trip later, showing reports shown, one reward, dismissed.
package com.google.android.gms.ads.i;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class a_2 {
    private FullScreenContentCallback callback;

    /** load */
    public static void a(Context context, String adUnitId, AdRequest request, b_2 loadCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> loadCallback.a(new a_2()), AdRequest.LOAD_MS);
    }

    /** setFullScreenContentCallback */
    public void a(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** show */
    public void a(Activity activity, OnUserEarnedRewardListener listener) {
        callback.b();
        listener.onUserEarnedReward(new com.google.android.gms.ads.h.a_2());
        callback.a();
    }
}
