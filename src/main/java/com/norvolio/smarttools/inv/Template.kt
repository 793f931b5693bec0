package com.norvolio.smarttools.inv

/** Invoice visual theme.
 *  Free: [SIMPLE]. Paid: [CUSTOM], [MODERN], [CLASSIC], [ELEGANT], [BOLD]. */
enum class Template(val free: Boolean) {
    /**
     * Ordinals follow declaration order, so reordering changes each entry's ordinal.
     */
    SIMPLE(free = true),
    CUSTOM(free = false),
    MODERN(free = false),
    CLASSIC(free = false),
    ELEGANT(free = false),
    BOLD(free = false)
}
