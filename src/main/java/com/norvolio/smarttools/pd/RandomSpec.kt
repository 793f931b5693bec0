package com.norvolio.smarttools.pd

/** What to roll/pick. */
sealed interface RandomSpec {
    /** [count] dice with [sides] sides each. */
    data class Dice(val count: Int, val sides: Int) : RandomSpec
    /** Single draw from a user-supplied list. */
    data class ListPick(val items: List<String>) : RandomSpec
    /** Integer between [min] and [max]. */
    data class Number(val min: Int, val max: Int) : RandomSpec
    /** Coin flip. */
    data object Coin : RandomSpec
    /** Lottery draw: [pick] numbers from a pool up to [poolMax]. */
    data class Lottery(val pick: Int, val poolMax: Int) : RandomSpec
}
