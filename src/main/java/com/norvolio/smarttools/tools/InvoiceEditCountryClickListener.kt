/*
 * Click handler bound to one Country and a bottom sheet dialog; a click passes them, the activity
 * and the view to InvoiceEditActivity.countryClick.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.inv.Country

class InvoiceEditCountryClickListener(
    @JvmField val activity: InvoiceEditActivity,
    @JvmField val country: Country,
    @JvmField val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.countryClick(activity, country, dialog, view)
}
