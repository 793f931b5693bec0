/*
 * Dismiss listener forwarding a shared Boolean box, a stored callback and the dismissed dialog to
 * InvoiceEditActivity.rewardSheetDismissed.
 */
package com.norvolio.smarttools.tools

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class InvoiceEditRewardSheetDismissListener(
    @JvmField val ref: Ref.BooleanRef,
    @JvmField val onDismiss: () -> Unit
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) = InvoiceEditActivity.rewardSheetDismissed(ref, onDismiss, di)
}
