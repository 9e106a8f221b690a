// Stand-in for the AdMob SDK: native ad video options.
package com.google.android.gms.ads;

public class VideoOptions {
    public VideoOptions(Builder builder) {
    }

    public static class Builder {
        /** start muted */
        public boolean a;
    }
}
