/*
 * No-argument callback that passes the captured activity and preset list to the ladder preset
 * handler.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemLadderPresetAction(@JvmField val activity: AddExpiryItemActivity, @JvmField val list: List<*>) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.ladderPresetClicked(activity, list)
    }
}
