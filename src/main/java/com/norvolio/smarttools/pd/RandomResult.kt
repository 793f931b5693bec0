package com.norvolio.smarttools.pd

/** A roll's outcome: the human-readable [display] plus the number values behind it. */
data class RandomResult(val display: String, val values: List<Int>, val spec: RandomSpec)
