package com.norvolio.smarttools.inv

/** Invoice content size; [scale] is the size factor (0.9 / 1 / 1.15). */
enum class StyleSize(val scale: Float) { SMALL(0.9f), MEDIUM(1f), LARGE(1.15f) }
