package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Goal

/**
 * Click handler that passes the activity and goal on to rowOpenDetail.
 */
class SavingsGoalsRowClickListener(val activity: SavingsGoalsActivity, val goal: Goal) :
    View.OnClickListener {
    override fun onClick(view: View) {
        SavingsGoalsActivity.rowOpenDetail(this.activity, this.goal, view)
    }
}
