/*
 * Hands the photo picker's Uri result to photoPickerResult together with the held activity.
 */
package com.norvolio.smarttools.tools

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class AddExpiryItemPhotoPickedListener(@JvmField val activity: AddExpiryItemActivity) : ActivityResultCallback<Uri?> {
    /**
     * A null result is forwarded as is.
     */
    override fun onActivityResult(result: Uri?) {
        AddExpiryItemActivity.photoPickerResult(activity, result)
    }
}
