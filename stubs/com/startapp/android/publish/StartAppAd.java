// Stand-in for the ad service's interstitial ad, which is not rebuilt here: it shows nothing and
// lets every lifecycle and back event pass through to the activity.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Shows no exit ad here, unlike the real call.
     */
    public void onBackPressed() {
    }
}
