// Stand-in for the AdMob SDK: reward item; a() amount, b() type.
package com.google.android.gms.ads.h;

public class a_2 {
    public int a() {
        return 1;
    }

    public String b() {
        return "";
    }
}
