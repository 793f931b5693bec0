/*
 * Click listener bound to one step index and an optional text view, forwarding both plus the
 * clicked view to the activity's handler.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.widget.TextView

class AddExpiryItemQuantityStepClickListener(@JvmField val activity: AddExpiryItemActivity, @JvmField val index: Int, @JvmField val textView: TextView?) : View.OnClickListener {
    override fun onClick(view: View?) {
        AddExpiryItemActivity.quantityStepClicked(activity, index, textView, view)
    }
}
