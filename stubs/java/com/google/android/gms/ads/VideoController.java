// Stand-in for the AdMob SDK: video controller of a native ad that has no video.
package com.google.android.gms.ads;

public class VideoController {
    /** hasVideoContent */
    public boolean a() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        /** video ended */
        public void a() {
        }
    }
}
