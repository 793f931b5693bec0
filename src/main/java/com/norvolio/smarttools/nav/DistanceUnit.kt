package com.norvolio.smarttools.nav

/** Distance display unit. */
enum class DistanceUnit {
    /**
     * METRIC switches from m to km at 1000 m; IMPERIAL switches from ft to mi at 1000 ft.
     */
    METRIC,
    IMPERIAL
}
