package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class TractorMilkBilledTileAction(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(tile: Any?): Any? {
        // value is fixed per instance; the argument must be a LinearLayout.
        return TractorMilkActivity.fillBilledTile(activity, value, tile as LinearLayout)
    }
}
