// Part of the media3 stand-in (stubs/androidx/media3): the type of audio effects.
package androidx.media3.common.audio

/**
 * Changes 16-bit PCM audio. Unlike media3's buffer-by-buffer processors, the stand-in hands over
 * the whole stretch at once: interleaved [samples] of [channels] channels.
 */
interface AudioProcessor {
    fun process(samples: ShortArray, channels: Int): ShortArray
}
