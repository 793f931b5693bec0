package com.norvolio.smarttools.tools

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

/**
 * uri is nullable and passed on unchecked; the handler must cope with null.
 */
class PickPhotoLambda1Action(val activity: BillsRecurringActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) = BillsRecurringActivity.pickPhotoLambda1(activity, uri)
}
