package com.norvolio.smarttools.tools

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class HabitTrackerActivityExternalSyntheticLambda4 : ActivityResultCallback<Uri?> {
    val activity: HabitTrackerActivity

    constructor(activity: HabitTrackerActivity) {
        this.activity = activity
    }

    /**
     * result is nullable and passed on unchanged, so the target must handle null.
     */
    override fun onActivityResult(result: Uri?) {
        HabitTrackerActivity.exportLauncherLambda71(this.activity, result)
    }
}
