/*
 * Pairs a participant's name with the amount they paid, summed by SplitGroup.
 */
package com.norvolio.smarttools.ex

data class SplitMember(val name: String, val paidMinor: Long)
