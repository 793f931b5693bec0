/*
 * When invoked, calls TractorMilkActivity.saveClick with the captured activity and returns its
 * result.
 */
package com.norvolio.smarttools.tools

class TractorMilkSaveAction(val activity: TractorMilkActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.saveClick(activity)
    }
}
