package com.norvolio.smarttools.tools

import android.view.View

class TractorMilkMonthRowClickListener(val flag: Boolean, val activity: TractorMilkActivity, val text: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        // flag and text come from construction, not from the clicked view.
        TractorMilkActivity.monthRowClick(flag, activity, text, view)
    }
}
