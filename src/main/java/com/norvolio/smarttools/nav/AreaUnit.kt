package com.norvolio.smarttools.nav

/** Area display unit. */
enum class AreaUnit {
    /**
     * GeoMath.formatArea uses an exhaustive when, so a new unit needs a branch there.
     */
    SQ_METERS,
    SQ_KM,
    HECTARES,
    ACRES
}
