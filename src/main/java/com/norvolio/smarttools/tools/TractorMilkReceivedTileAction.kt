package com.norvolio.smarttools.tools

import android.widget.LinearLayout

class TractorMilkReceivedTileAction(val activity: TractorMilkActivity, val value: Long) : Function1<Any?, Any?> {
    override fun invoke(tile: Any?): Any? {
        // Passing any view other than a LinearLayout throws before forwarding.
        return TractorMilkActivity.fillReceivedTile(activity, value, tile as LinearLayout)
    }
}
