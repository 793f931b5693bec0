/*
 * Callback passing the activity and a shared Boolean box to InvoiceEditActivity.rewardEarned.
 */
package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

class InvoiceEditRewardEarnedAction(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val ref: Ref.BooleanRef
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.rewardEarned(activity, ref)
}
