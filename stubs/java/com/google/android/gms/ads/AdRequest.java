// Stand-in for the AdMob SDK: ad request.
package com.google.android.gms.ads;

public class AdRequest {
    /** How long every load takes before its answer, as a network round trip would. */
    public static final long LOAD_MS = 500;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
