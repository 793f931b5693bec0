package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.SplitGroup

internal class SplitSharedActivityLambda9(
    @JvmField val activity: SplitSharedActivity,
    @JvmField val group: SplitGroup
) : View.OnClickListener {
    /**
     * Same capture as the other detail listener but routes to a different handler; the two are not
     * interchangeable.
     */
    override fun onClick(p0: View): Unit =
        SplitSharedActivity.`renderDetail$lambda$129$lambda$128`(activity, group, p0)
}
