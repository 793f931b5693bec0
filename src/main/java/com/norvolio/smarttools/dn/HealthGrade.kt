package com.norvolio.smarttools.dn

/** Battery health grade with its display label. */
enum class HealthGrade(val label: String) { GOOD("Good"), FAIR("Fair"), POOR("Poor") }
