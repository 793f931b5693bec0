// Part of the media3 stand-in (stubs/androidx/media3): a media item with its effects.
package androidx.media3.transformer

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor

/** Effects to apply: audio processors in order, and video effects (none in this app). */
class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

/** A [MediaItem] and the [Effects] an export applies to it. */
class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, effects)
    }
}
