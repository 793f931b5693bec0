/*
 * Captures an activity, a zone and a bottom sheet dialog, so a zero-argument callback can later
 * call zoneChoiceClicked with all three.
 */
package com.norvolio.smarttools.tools

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.xp.XZone

class AddExpiryItemZoneChoiceAction(@JvmField val activity: AddExpiryItemActivity, @JvmField val zone: XZone, @JvmField val dialog: BottomSheetDialog) : kotlin.jvm.functions.Function0<Any?> {
    override operator fun invoke(): Any? {
        return AddExpiryItemActivity.zoneChoiceClicked(activity, zone, dialog)
    }
}
