// Stand-in for AdMob's RequestConfiguration (Google Mobile Ads SDK); the real SDK can't be had
// here.
package com.google.android.gms.ads

/** Settings applied to every ad request: here, the devices that get test ads. */
class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(ids: List<String>): Builder = apply { testDeviceIds = ids.toList() }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}
