// Stand-in for AdMob's NativeAdOptions (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads.nativead

/** How native ads are requested. The app keeps every default, so it carries nothing. */
class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
