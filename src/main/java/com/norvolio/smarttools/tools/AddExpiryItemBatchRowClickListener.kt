/*
 * Forwards each row click to AddExpiryItemActivity.batchRowClicked with the held activity and the
 * clicked view.
 */
package com.norvolio.smarttools.tools

import android.view.View

class AddExpiryItemBatchRowClickListener(@JvmField val activity: AddExpiryItemActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        AddExpiryItemActivity.batchRowClicked(activity, view)
    }
}
