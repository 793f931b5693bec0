package com.norvolio.smarttools.dn

/** One line of a spec card: what is measured and its formatted reading. */
data class SpecRow(val label: String, val value: String)
