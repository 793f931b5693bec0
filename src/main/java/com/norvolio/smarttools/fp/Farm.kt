package com.norvolio.smarttools.fp

/** Farm-profile record made of plain text fields. */
data class Farm(
    val landName: String = "",
    val village: String = "",
    val acreage: String = "",
    val soilNotes: String = ""
)
