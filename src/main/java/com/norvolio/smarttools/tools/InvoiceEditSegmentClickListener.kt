/*
 * Click handler that passes its stored callback and the view to InvoiceEditActivity.segmentClick.
 */
package com.norvolio.smarttools.tools

import android.view.View

class InvoiceEditSegmentClickListener(
    @JvmField val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) = InvoiceEditActivity.segmentClick(onClick, view)
}
