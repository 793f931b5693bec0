/*
 * Pairs a titled heading with its list of spec rows.
 */
package com.norvolio.smarttools.dn

data class SpecGroup(val title: String, val rows: List<SpecRow>)
