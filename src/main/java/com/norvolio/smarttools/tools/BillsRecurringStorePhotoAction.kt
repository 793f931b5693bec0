package com.norvolio.smarttools.tools

import android.net.Uri

class BillsRecurringStorePhotoAction(
    val activity: BillsRecurringActivity,
    val uri: Uri,
    val onPicked: (Any?) -> Unit
) : Function0<Unit?> {
  /**
   * The captured uri and onPicked are passed on; the callback itself takes no arguments.
   */
  override fun invoke() {
    BillsRecurringActivity.storePhoto(activity, uri, onPicked)
  }
}
