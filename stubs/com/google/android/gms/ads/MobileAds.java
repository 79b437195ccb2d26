// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Tells the listener at once that initialisation is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Real MobileAds calls back later, not inline.
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus());
        }
    }
}
