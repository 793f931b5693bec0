package com.norvolio.smarttools.hs

/** Severity tone of a health reading. */
enum class HTone { GOOD, WARN, DANGER }
