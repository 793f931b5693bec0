package com.norvolio.smarttools.tools

import kotlin.jvm.internal.Ref

/**
 * ref is a shared mutable box. Its value is read or written at invoke time, not at construction.
 */
class InvoiceEditActivityLambda21(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val ref: Ref.BooleanRef
) : Function0<Unit> {
    override fun invoke() = InvoiceEditActivity.`showTemplateRewardSheet$lambda$183$lambda$182$lambda$180`(activity, ref)
}
