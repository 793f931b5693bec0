// Part of the media3 stand-in (stubs/androidx/media3): androidx.media3 is not served by the
// package registries this project reaches. The members the app calls, with media3's meaning.
package androidx.media3.common

import android.net.Uri

/** A piece of media by its URI, optionally clipped to a stretch of time. */
class MediaItem private constructor(val uri: Uri, val clippingConfiguration: ClippingConfiguration) {

    /** The stretch of the media to use; [endPositionMs] is [C_TIME_END_OF_SOURCE] for "to the end". */
    class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {
        class Builder {
            private var start = 0L
            private var end = C_TIME_END_OF_SOURCE
            fun setStartPositionMs(startPositionMs: Long) = apply { start = startPositionMs }
            fun setEndPositionMs(endPositionMs: Long) = apply { end = endPositionMs }
            fun build() = ClippingConfiguration(start, end)
        }
    }

    class Builder {
        private var uri: Uri? = null
        private var clipping = ClippingConfiguration.Builder().build()
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setClippingConfiguration(clippingConfiguration: ClippingConfiguration) = apply { clipping = clippingConfiguration }
        fun build() = MediaItem(requireNotNull(uri) { "no URI" }, clipping)
    }

    companion object {
        /** media3's C.TIME_END_OF_SOURCE. */
        const val C_TIME_END_OF_SOURCE = Long.MIN_VALUE

        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = Builder().setUri(uri).build()
    }
}
