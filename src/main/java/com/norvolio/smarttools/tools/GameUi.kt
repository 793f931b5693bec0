package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.util.dp

/** A game's big score figure (score, best, time), filled in by the screen. */
internal fun BaseToolActivity.scoreText(sizeSp: Float = 24f) = TextView(this).apply {
    gravity = Gravity.CENTER
    setTextColor(colorInt(R.color.st_text))
    textSize = sizeSp
    setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
}

/** A score figure under its small capitalised label. */
internal fun BaseToolActivity.labelled(label: String, value: TextView) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    addView(TextView(context).apply {
        text = label.uppercase()
        gravity = Gravity.CENTER
        setTextColor(colorInt(R.color.st_sub))
        textSize = 10.5f
    }, LinearLayout.LayoutParams(-1, -2))
    addView(value, LinearLayout.LayoutParams(-1, -2))
}

/**
 * The score figures side by side, each under its label, then the centred status line under them,
 * which is returned for the screen to fill in.
 */
internal fun BaseToolActivity.addScoreRow(vararg scores: Pair<String, TextView>, topDp: Int = 6): TextView {
    content.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        scores.forEach { (label, value) -> addView(labelled(label, value), LinearLayout.LayoutParams(0, -2, 1f)) }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(topDp) })
    val status = TextView(this).apply {
        gravity = Gravity.CENTER
        setTextColor(colorInt(R.color.st_sub))
        textSize = 13f
    }
    content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    return status
}

/** End-of-game sheet: [body] and one primary [action], which closes the sheet first. */
internal fun BaseToolActivity.gameOverSheet(title: String, body: String, action: String, onAction: () -> Unit) {
    moduleSheet(title) { col, sheet ->
        col.addView(TextView(this).apply {
            text = body
            setTextColor(colorInt(R.color.st_sub))
            textSize = 14f
        }, LinearLayout.LayoutParams(-1, -2))
        col.addView(
            sheetAction(action, primary = true) { sheet.dismiss(); onAction() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
    }.show()
}
