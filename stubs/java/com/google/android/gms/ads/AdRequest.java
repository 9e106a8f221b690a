// Stand-in for the AdMob SDK: ad request; a() is what AdLoader.a takes, here the request itself.
package com.google.android.gms.ads;

public class AdRequest {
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
