// Stand-in for ML Kit's text-recognition result (com.google.mlkit:text-recognition): only the
// whole recognised text, the one member the app reads.
package com.google.mlkit.vision.text

/** What was read from an image, lines separated by newlines ("" when nothing was found). */
class Text(val text: String)
