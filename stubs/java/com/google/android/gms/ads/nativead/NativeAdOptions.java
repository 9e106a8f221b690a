// Stand-in for the AdMob SDK: native ad options.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public NativeAdOptions(Builder builder) {
    }

    public static class Builder {
        /** video options */
        public VideoOptions d;
        /** media aspect ratio */
        public int e;
    }
}
