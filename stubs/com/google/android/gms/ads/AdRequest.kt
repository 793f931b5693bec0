// Stand-in for AdMob's AdRequest (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** A request for an ad. The app sets no targeting, so it carries nothing. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        /** The error code of a load that found no ad to serve. */
        const val ERROR_CODE_NO_FILL = 3
    }
}
