// Stand-in for the AdMob SDK: full-screen ad events; a() dismissed, b() shown, c() clicked, d() failed to show, e() impression.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
