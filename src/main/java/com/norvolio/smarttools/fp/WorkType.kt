package com.norvolio.smarttools.fp

/** Kind of field work recorded against a crop. */
enum class WorkType {
    PLOUGHING,
    SPRAYING,
    WATERING,
    HARVESTING,
    /**
     * Catch-all for work outside the four named kinds.
     */
    OTHER,
}
