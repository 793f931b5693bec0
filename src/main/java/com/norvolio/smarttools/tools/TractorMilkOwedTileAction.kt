package com.norvolio.smarttools.tools

import android.widget.LinearLayout

/**
 * value and otherValue are both Long; their order must match the target's.
 */
class TractorMilkOwedTileAction(val activity: TractorMilkActivity, val value: Long, val otherValue: Long) : Function1<Any?, Any?> {
    override fun invoke(tile: Any?): Any? {
        return TractorMilkActivity.fillOwedTile(activity, value, otherValue, tile as LinearLayout)
    }
}
