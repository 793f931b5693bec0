package com.norvolio.smarttools.tools

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

/**
 * uri is nullable and passed on unchecked; the handler must cope with null.
 */
class BillsRecurringPhotoResultListener(val activity: BillsRecurringActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) = BillsRecurringActivity.photoResult(activity, uri)
}
