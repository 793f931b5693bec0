// Stand-in for AdMob's LoadAdError (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** Why an ad did not load. Here always "No fill" (code [AdRequest.ERROR_CODE_NO_FILL]). */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
