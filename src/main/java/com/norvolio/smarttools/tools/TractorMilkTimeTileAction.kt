package com.norvolio.smarttools.tools

import android.widget.LinearLayout

/**
 * value and otherValue share a type; swapping them compiles but changes the call.
 */
class TractorMilkTimeTileAction(val activity: TractorMilkActivity, val value: Long, val otherValue: Long) : Function1<Any?, Any?> {
    override fun invoke(tile: Any?): Any? {
        return TractorMilkActivity.fillTimeTile(activity, value, otherValue, tile as LinearLayout)
    }
}
