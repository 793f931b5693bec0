package com.norvolio.smarttools.pd

/** Identifiers of the individual tools. */
enum class PdId {
    /**
     * Declaration order fixes ordinals, so reordering shifts any ordinal-based value.
     */
    NIGHT_VISION, RANDOM, COUNTER, COUNTDOWN, FLASHLIGHT, TASK_REMINDER,
    POMODORO, HABIT, NOTES, CLIPBOARD, BARCODE_SCANNER, QR_GENERATOR, PASSWORD
}
