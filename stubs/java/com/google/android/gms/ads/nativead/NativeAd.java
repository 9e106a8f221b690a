// Stand-in for the AdMob SDK: blank native ad whose headline is its ad unit id, with no other asset and no video.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    private final String headline;
    private final MediaContent mediaContent = new MediaContent();

    public NativeAd(String headline) {
        this.headline = headline;
    }

    /** media content */
    public MediaContent a() {
        return mediaContent;
    }

    /** icon */
    public Image c() {
        return null;
    }

    /** advertiser */
    public String d() {
        return null;
    }

    /** call to action */
    public String e() {
        return null;
    }

    /** headline */
    public String f() {
        return headline;
    }

    /** destroy */
    public void g() {
    }

    public abstract static class Image {
        public abstract Drawable a();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
