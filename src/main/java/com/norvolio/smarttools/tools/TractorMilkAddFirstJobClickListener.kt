/*
 * On each click, passes the captured activity and the clicked view, which may be null, to
 * TractorMilkActivity.addFirstJobClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class TractorMilkAddFirstJobClickListener(val activity: TractorMilkActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        TractorMilkActivity.addFirstJobClick(activity, view)
    }
}
