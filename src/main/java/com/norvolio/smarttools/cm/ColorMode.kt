/*
 * Each filter mode pairs its constant with a human-readable label string.
 */
package com.norvolio.smarttools.cm

/** Magnifier color/contrast filter modes. */
enum class ColorMode(val label: String) {
    NORMAL("Normal"),
    HIGH_CONTRAST("High contrast"),
    INVERT("Invert"),
    YELLOW_ON_BLACK("Yellow on black"),
}
