/*
 * Lists the three ruler units, each paired with its display label.
 */
package com.norvolio.smarttools.cm

enum class RulerUnit(val label: String) { CM("cm"), INCH("inch"), MM("mm") }
