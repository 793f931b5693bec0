// Stand-in for AdMob's RewardedAdLoadCallback (Google Mobile Ads SDK); the real SDK can't be had
// here.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdLoadCallback

/** Answer to [RewardedAd.load]. */
abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
