// Stand-in for AdMob's AdError (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** An error of the ads SDK: a code, a readable message and the domain that raised it. */
open class AdError(val code: Int, val message: String, val domain: String)
