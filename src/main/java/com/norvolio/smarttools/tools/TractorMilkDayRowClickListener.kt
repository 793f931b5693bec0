package com.norvolio.smarttools.tools

import android.view.View

class TractorMilkDayRowClickListener(val flag: Boolean, val activity: TractorMilkActivity, val text: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        // flag and text are fixed at construction; every click reuses them.
        TractorMilkActivity.dayRowClick(flag, activity, text, view)
    }
}
