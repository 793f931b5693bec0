// Part of the media3 stand-in (stubs/androidx/media3): Sonic's speed and pitch change.
package androidx.media3.common.audio

/**
 * Plays audio faster or slower. With speed and pitch set to the same factor (the only case the app
 * uses) Sonic's result is a plain resampling: every sound is that much higher and shorter. The
 * stand-in does exactly that, by linear interpolation, and refuses speeds that differ from the
 * pitch, since it has no time-stretch.
 */
class SonicAudioProcessor : AudioProcessor {
    private var speed = 1f
    private var pitch = 1f

    fun setSpeed(speed: Float) { this.speed = speed }
    fun setPitch(pitch: Float) { this.pitch = pitch }

    override fun process(samples: ShortArray, channels: Int): ShortArray {
        check(speed == pitch) { "only speed equal to pitch is supported" }
        require(speed > 0f) { "speed must be positive" }
        val frames = samples.size / channels
        val outFrames = (frames / speed).toInt()
        val out = ShortArray(outFrames * channels)
        for (frame in 0 until outFrames) {
            val position = frame * speed
            val left = position.toInt().coerceAtMost(frames - 1)
            val right = (left + 1).coerceAtMost(frames - 1)
            val weight = position - left
            for (channel in 0 until channels) {
                val a = samples[left * channels + channel]
                val b = samples[right * channels + channel]
                out[frame * channels + channel] = (a + (b - a) * weight).toInt().toShort()
            }
        }
        return out
    }
}
