// Stand-in for the ad service's SDK entry point, which is not rebuilt here: initialising it does
// nothing, so no ads are shown.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    /**
     * Ignores appId here; the real call starts the SDK with it.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
