package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.Country

/**
 * country is fixed at construction, so each selectable country needs its own instance sharing the
 * dialog.
 */
class InvoiceEditActivityLambda28(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val country: Country,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.`openCountryPicker$lambda$58$lambda$55$lambda$54`(activity, country, dialog, view)
}
