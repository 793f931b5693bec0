/*
 * Each instance is bound to one TractorJob, so a click sends that job, the activity and the view
 * to TractorMilkActivity.paidPillClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.fp.TractorJob

class TractorMilkPaidPillClickListener(val activity: TractorMilkActivity, val job: TractorJob) : View.OnClickListener {
    override fun onClick(view: View?) {
        TractorMilkActivity.paidPillClick(activity, job, view)
    }
}
