package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Goal

/**
 * Click handler that passes the activity and goal on to detailContribute.
 */
class SavingsGoalsDetailContributeClickListener(val activity: SavingsGoalsActivity, val goal: Goal) :
    View.OnClickListener {
    override fun onClick(view: View) {
        SavingsGoalsActivity.detailContribute(this.activity, this.goal, view)
    }
}
