package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * The fields come first here, unlike the neighbouring classes; argument order must match the
 * target exactly.
 */
class RenderJobEditorLambda74Action(val field: BaseToolActivity.NumField, val otherField: BaseToolActivity.NumField, val activity: TractorMilkActivity, val row: BaseToolActivity.SelectRow, val view: TextView) : Function0<Any?> {
    override fun invoke(): Any? {
        return TractorMilkActivity.renderJobEditorLambda74(field, otherField, activity, row, view)
    }
}
