package com.norvolio.smarttools.ex

/** How a budget line stands: within bounds, close to its cap, or over it. */
enum class ExTone { GOOD, WARN, DANGER }
