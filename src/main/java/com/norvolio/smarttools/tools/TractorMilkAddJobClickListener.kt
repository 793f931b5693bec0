package com.norvolio.smarttools.tools

import android.view.View

class TractorMilkAddJobClickListener(val activity: TractorMilkActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view, possibly null, is forwarded as is.
        TractorMilkActivity.addJobClick(activity, view)
    }
}
