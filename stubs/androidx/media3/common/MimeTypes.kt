// Part of the media3 stand-in (stubs/androidx/media3): the MIME types the app names.
package androidx.media3.common

object MimeTypes {
    const val AUDIO_AAC = "audio/mp4a-latm"
}
