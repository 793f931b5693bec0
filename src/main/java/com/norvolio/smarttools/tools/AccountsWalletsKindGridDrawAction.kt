package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Shares the typeRef and redrawRef boxes; updates through them are visible to every holder.
 */
class AccountsWalletsKindGridDrawAction(val layout: LinearLayout, val activity: AccountsWalletsActivity, val typeRef: Ref.ObjectRef<*>, val redrawRef: Ref.ObjectRef<*>) : () -> Any? {
    override fun invoke(): Any? {
        return AccountsWalletsActivity.drawKindGrid(layout, activity, typeRef, redrawRef)
    }
}
