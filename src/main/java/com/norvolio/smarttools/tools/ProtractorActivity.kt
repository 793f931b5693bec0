package com.norvolio.smarttools.tools

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.view.PreviewView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.SensorProtractorController
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.CameraXFrames
import com.norvolio.smarttools.util.dp

/**
 * Protractor: the phone's edge laid along a slope reads its angle, with the complement,
 * supplement and kind of angle. An angle can be kept under a name; kept angles are listed and
 * deleted from the list. Where the camera may be used, its picture sits under the reading so the
 * edge can be lined up with what is in front of the phone.
 */
class ProtractorActivity : BaseToolActivity() {

    private val controller by lazy { SensorProtractorController(this) { showReading() } }
    private val preview by lazy { PreviewView(this) }
    private val camera by lazy { CameraXFrames(this, preview) }

    private lateinit var angle: TextView
    private lateinit var complement: TextView
    private lateinit var supplement: TextView
    private lateinit var type: TextView
    private lateinit var savedCard: Card

    override val toolTitle: String get() = getString(R.string.pr_title)

    override fun buildContent() {
        if (!controller.hasSensor()) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.pr_no_sensor), R.color.st_warn, 0)
            return
        }
        if (controller.cameraUnderlayEnabled()) {
            content.addView(FrameLayout(this).apply { addView(preview, FrameLayout.LayoutParams(-1, -1)) },
                LinearLayout.LayoutParams(-1, dp(200)))
            // Only the picture is wanted; frames are left unread.
            camera.start { }
        }
        val reading = addCard()
        angle = reading.row(getString(R.string.pr_angle_word), "—", Emphasis.ACCENT)
        complement = reading.row(getString(R.string.pr_complement), "—")
        supplement = reading.row(getString(R.string.pr_supplement), "—")
        type = reading.row(getString(R.string.pr_type), "—")
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.pr_hint), R.color.st_accent)
        addPrimaryButton(getString(R.string.pr_save_angle)).setOnClickListener { askName() }
        addSecondaryButton(getString(R.string.pr_measure_new)) {
            controller.restart()
            listOf(angle, complement, supplement, type).forEach { it.text = "—" }
        }
        sectionLabel(getString(R.string.pr_saved_angles))
        savedCard = addCard(0)
        showSaved()
    }

    override fun onResume() {
        super.onResume()
        if (controller.hasSensor()) controller.start()
    }

    override fun onPause() {
        super.onPause()
        controller.stop()
    }

    private fun showReading() {
        val now = controller.current()
        angle.text = degrees(now.degrees)
        complement.text = degrees(now.complement)
        supplement.text = degrees(now.supplement)
        type.text = now.type
    }

    private fun askName() {
        val degrees = controller.current().degrees
        val field = EditText(this).apply {
            hint = getString(R.string.pr_name_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pr_save_title))
            .setMessage(degrees(degrees))
            .setView(FrameLayout(this).apply { setPadding(dp(20), 0, dp(20), 0); addView(field) })
            .setPositiveButton(getString(R.string.pr_save)) { _, _ ->
                // A nameless angle is numbered after those already kept.
                val name = field.text.toString().trim()
                    .ifEmpty { getString(R.string.pr_angle_default, controller.saved().size + 1) }
                controller.save(name, degrees)
                logHistory(name, degrees(degrees))
                toast(getString(R.string.pr_saved))
                showSaved()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSaved() {
        savedCard.clear()
        val saved = controller.saved()
        if (saved.isEmpty()) savedCard.row(getString(R.string.pr_nothing_saved), "")
        saved.forEach { kept ->
            val value = savedCard.row(kept.name, degrees(kept.degrees))
            (value.parent as View).setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pr_delete_title, kept.name))
                    .setPositiveButton(getString(R.string.pr_delete)) { _, _ -> controller.delete(kept.id); showSaved() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun degrees(value: Float) = "%.1f°".format(value)
}
