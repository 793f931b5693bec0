package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.SplitGroup

internal class SplitSharedActivityLambda8(
    @JvmField val activity: SplitSharedActivity,
    @JvmField val group: SplitGroup
) : View.OnClickListener {
    /**
     * Keeps only the activity and group, so the handler sees the group as it was when this
     * listener was built.
     */
    override fun onClick(p0: View): Unit =
        SplitSharedActivity.`renderDetail$lambda$114$lambda$113`(activity, group, p0)
}
