package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.Goal

/**
 * Click handler that passes the activity and goal on to renderDetailLambda94.
 */
class SavingsGoalsActivityExternalSyntheticLambda7(val activity: SavingsGoalsActivity, val goal: Goal) :
    View.OnClickListener {
    override fun onClick(view: View) {
        SavingsGoalsActivity.renderDetailLambda94(this.activity, this.goal, view)
    }
}
