// Stand-in for the AdMob SDK: ad error (never raised, every ad loads and shows).
package com.google.android.gms.ads;

public class AdError {
}
