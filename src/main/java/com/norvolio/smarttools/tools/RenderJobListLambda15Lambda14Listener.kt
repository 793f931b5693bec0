package com.norvolio.smarttools.tools

import android.view.View

class RenderJobListLambda15Lambda14Listener(val activity: TractorMilkActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view, possibly null, is forwarded as is.
        TractorMilkActivity.renderJobListLambda15Lambda14(activity, view)
    }
}
