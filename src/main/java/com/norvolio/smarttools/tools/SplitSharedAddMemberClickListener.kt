/*
 * Click listener that passes each click, with its captured activity and group, to
 * SplitSharedActivity.addMemberClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.ex.SplitGroup

internal class SplitSharedAddMemberClickListener(
    @JvmField val activity: SplitSharedActivity,
    @JvmField val group: SplitGroup
) : View.OnClickListener {
    override fun onClick(view: View): Unit =
        SplitSharedActivity.addMemberClick(activity, group, view)
}
