/*
 * An activity-result callback. The Uri that comes back, including null, is passed with the
 * activity to HabitTrackerActivity.writeExport, which must cope with the null case.
 */
package com.norvolio.smarttools.tools

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class HabitTrackerExportResultListener : ActivityResultCallback<Uri?> {
    val activity: HabitTrackerActivity

    constructor(activity: HabitTrackerActivity) {
        this.activity = activity
    }

    override fun onActivityResult(result: Uri?) {
        HabitTrackerActivity.writeExport(this.activity, result)
    }
}
