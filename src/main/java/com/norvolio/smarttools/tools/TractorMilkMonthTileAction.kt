package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class TractorMilkMonthTileAction(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(tile: Any?): Any? {
        // The argument is cast, not checked; null or another type throws.
        return TractorMilkActivity.fillMonthTile(activity, value, tile as LinearLayout)
    }
}
