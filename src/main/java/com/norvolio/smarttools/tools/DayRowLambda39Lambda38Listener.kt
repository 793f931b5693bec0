package com.norvolio.smarttools.tools

import android.view.View

class DayRowLambda39Lambda38Listener(val flag: Boolean, val activity: TractorMilkActivity, val text: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        // flag and text are fixed at construction; every click reuses them.
        TractorMilkActivity.dayRowLambda39Lambda38(flag, activity, text, view)
    }
}
