/*
 * Receives a chosen AccountKind and passes it, with two shared mutable references, to
 * AccountsWalletsActivity.pickKind.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.AccountKind
import kotlin.jvm.internal.Ref

/**
 * Ref.ObjectRef boxes are shared, so writes through them are seen by other code holding the same
 * boxes.
 */
class AccountsWalletsKindPickAction(val typeRef: Ref.ObjectRef<*>, val redrawRef: Ref.ObjectRef<*>) : (Any?) -> Any? {
    override fun invoke(kind: Any?): Any? {
        return AccountsWalletsActivity.pickKind(typeRef, redrawRef, kind as AccountKind)
    }
}
