// Stand-in for the ad service's banner view, which is not rebuilt here. The app only declares a
// field of this type, so it has no members.
package com.google.android.gms.ads;

/**
 * This is not a View, unlike the real banner, so it cannot be placed in a layout.
 */
public class AdView {
}
