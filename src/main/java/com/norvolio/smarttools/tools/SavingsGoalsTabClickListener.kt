package com.norvolio.smarttools.tools

import android.view.View

class SavingsGoalsTabClickListener : View.OnClickListener {
    val savingsGoalsActivity: SavingsGoalsActivity
    val tab: SavingsGoalsActivity.Tab

    /**
     * The captured tab, not the clicked view, tells the target which tab this click belongs to.
     */
    constructor(savingsGoalsActivity: SavingsGoalsActivity, tab: SavingsGoalsActivity.Tab) {
        this.savingsGoalsActivity = savingsGoalsActivity
        this.tab = tab
    }

    override fun onClick(view: View) {
        SavingsGoalsActivity.selectTab(this.savingsGoalsActivity, this.tab, view)
    }
}
