// Stand-in for the AdMob SDK: ad request; a() is what AdLoader.a takes, here the request itself.
package com.google.android.gms.ads;

public class AdRequest {
    /** How long every load takes before its answer, as a network round trip would. */
    public static final long LOAD_MS = 500;

    public AdRequest a() {
        return this;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }

        public AdRequest a() {
            return build();
        }
    }
}
