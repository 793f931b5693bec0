package com.norvolio.smarttools.tools

import android.view.View

class RenderJobListLambda18Listener(val activity: TractorMilkActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        // One instance may serve several clicks; it keeps only the activity.
        TractorMilkActivity.renderJobListLambda18(activity, view)
    }
}
