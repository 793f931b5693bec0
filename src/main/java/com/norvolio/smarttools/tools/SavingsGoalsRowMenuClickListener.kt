package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Goal

/**
 * Click handler that passes the activity and goal on to rowOpenMenu.
 */
class SavingsGoalsRowMenuClickListener(val activity: SavingsGoalsActivity, val goal: Goal) :
    View.OnClickListener {
    override fun onClick(view: View) {
        SavingsGoalsActivity.rowOpenMenu(this.activity, this.goal, view)
    }
}
