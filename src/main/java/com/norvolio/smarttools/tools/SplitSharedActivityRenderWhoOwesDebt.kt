/*
 * Immutable debt record; data-class equality and hashing use all four fields.
 */
package com.norvolio.smarttools.tools

data class SplitSharedActivityRenderWhoOwesDebt(
   val from: String,
   val to: String,
   val amount: Long,
   val group: String
)
