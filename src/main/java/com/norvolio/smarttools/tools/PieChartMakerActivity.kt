package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.view.PieChartView
import java.io.File
import java.io.FileOutputStream

/**
 * Build a pie chart from labelled values and share it as a PNG with its title and legend.
 */
class PieChartMakerActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.pie_title)

    private lateinit var chart: PieChartView
    private lateinit var title: NumField
    private lateinit var label: NumField
    private lateinit var value: NumField
    private lateinit var list: Card
    private val slices = mutableListOf<PieChartView.Slice>()

    /** Slice colours in the order slices are added; the limit below is one slice per colour. */
    private val colours = listOf(
        0xFF3D7BF7.toInt(), 0xFFF79009.toInt(), 0xFF12B76A.toInt(), 0xFFE8453C.toInt(),
        0xFF9E77ED.toInt(), 0xFF0BA5EC.toInt(), 0xFFFDB022.toInt(), 0xFF667085.toInt(),
    )

    override fun buildContent() {
        title = addField(getString(R.string.pie_chart_title), getString(R.string.pie_chart_title_hint), numeric = false)
        chart = PieChartView(this)
        content.addView(chart, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        label = addField(getString(R.string.pie_label), getString(R.string.pie_label_hint), numeric = false)
        value = addField(getString(R.string.pie_value), getString(R.string.pie_value_hint))
        addPrimaryButton(getString(R.string.pie_add)).setOnClickListener { addSlice() }

        sectionLabel(getString(R.string.pie_slices))
        list = addCard()
        showSlices()
        addPrimaryButton(getString(R.string.pie_share)).setOnClickListener { share() }
    }

    private fun addSlice() {
        label.setError(null); value.setError(null)
        if (slices.size >= colours.size) {
            toast(getString(R.string.pie_full, colours.size))
            return
        }
        val name = label.text()
        if (name.isEmpty()) {
            label.setError(getString(R.string.pie_err_label))
            return
        }
        // A zero or negative amount has no share of the circle.
        val amount = value.value()?.takeIf { it > 0 }
        if (amount == null) {
            value.setError(getString(R.string.pie_err_value))
            return
        }
        slices += PieChartView.Slice(name, amount, colours[slices.size])
        label.set(""); value.set("")
        showSlices()
    }

    private fun showSlices() {
        // The view redraws on each new list, so it is handed a copy rather than the live one.
        chart.slices = slices.toList()
        list.clear()
        if (slices.isEmpty()) list.row(getString(R.string.pie_empty), "")
        val total = slices.sumOf { it.value }
        slices.forEach { list.row(it.label, "${Fmt.num(it.value)} · ${Fmt.pct(it.value / total * 100)}") }
    }

    private fun share() {
        // An empty chart shows a toast and writes no file.
        if (slices.isEmpty()) {
            toast(getString(R.string.pie_empty))
            return
        }
        val bitmap = chart.render(title.text())
        val result = runCatching {
            // The timestamp gives each share its own file, so a newer share never overwrites one
            // still being read.
            val file = File(cacheDir, "shared").apply { mkdirs() }
                .let { File(it, "pie_chart_${System.currentTimeMillis()}.png") }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // This authority has to match the one the FileProvider is registered under.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivitySafely(Intent.createChooser(send, getString(R.string.pie_share)))
        }
        if (result.isFailure) toast(getString(R.string.pie_failed))
        logCalculated()
    }
}
