package com.norvolio.smarttools.pd

/** Swatch for a note card. */
enum class NoteColor { YELLOW, GREEN, PURPLE, BLUE, RED, PLAIN }
