// Part of the media3 stand-in (stubs/androidx/media3): the type of video effects, of which the
// app passes none.
package androidx.media3.common

/** A video effect. */
interface Effect
