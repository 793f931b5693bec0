/*
 * Builds the controls for a map tool where tapped vertices form a polygon, and shows that
 * polygon's area, perimeter and vertex count. buildControls creates the views and keeps references
 * to the three value TextViews in fields. onPointsChanged reads the inherited points through
 * geoPoints, computes area and perimeter with GeoMath, and writes the results into those views.
 * The unit toggle stores the chosen AreaUnit and calls onPointsChanged directly, so the area
 * switches units without any new taps.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.nav.AreaUnit
import com.norvolio.smarttools.nav.DistanceUnit
import com.norvolio.smarttools.nav.GeoMath

/**
 * AreaCalculator — a polygon drawing map tool. Tap to place vertices; the
 * polygon area (in the selected unit) and perimeter update as points change.
 */
class AreaCalculatorActivity : MapToolActivity() {

    override val drawMode = DrawMode.POLYGON

    /**
     * These stay null until buildControls assigns them, and onPointsChanged uses safe calls, so
     * running it earlier changes no text.
     */
    private var areaTv: TextView? = null
    private var perimeterTv: TextView? = null
    private var pointsTv: TextView? = null

    /**
     * The toggle row passes the tapped index into this list, so the order must match its labels
     * "m²", "km²", "ha", "ac". Its initial index 0 matches the default SQ_METERS below.
     */
    private val units = listOf(AreaUnit.SQ_METERS, AreaUnit.SQ_KM, AreaUnit.HECTARES, AreaUnit.ACRES)
    private var unit: AreaUnit = AreaUnit.SQ_METERS

    override val toolTitle: String get() = getString(R.string.mps_area_calculator_title)

    override fun buildControls() {
        // Gate the tool if location is off.
        requireLocationEnabledOrBanner()

        // How-to
        content.addView(panel(16, 14).apply {
            addView(TextView(this@AreaCalculatorActivity).apply {
                text = getString(R.string.mps_ac_howto_title)
                setTextColor(gc(R.color.gps_text)); textSize = 15f; typeface = condensed(true)
            })
            addView(TextView(this@AreaCalculatorActivity).apply {
                text = getString(R.string.mps_ac_howto_body)
                setTextColor(gc(R.color.gps_sub)); textSize = 12.5f
                setLineSpacing(dp(3).toFloat(), 1f)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }, lp(12))

        // Hero: area in selected unit
        val hero = panel(16, 16)
        hero.addView(TextView(this).apply {
            text = getString(R.string.mps_ac_area); setTextColor(gc(R.color.gps_sub)); textSize = 11f
            letterSpacing = 0.08f; typeface = condensed(true)
        })
        areaTv = TextView(this).apply {
            text = "—"; setTextColor(gc(R.color.gps_cyan)); textSize = 40f; typeface = condensed(true)
        }.also { hero.addView(it, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) }) }
        content.addView(hero, lp(12))

        // Telemetry: perimeter + point count
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // telemetry returns a container whose second child is the value view kept here. Both cells
        // use weight 1 with zero width, so they split the row evenly.
        perimeterTv = telemetry(getString(R.string.mps_ac_perimeter), "—",
            gc(R.color.gps_text)).let { row.addView(it, LinearLayout.LayoutParams(0, -2, 1f)); it.getChildAt(1) as TextView }
        pointsTv = telemetry(getString(R.string.mps_points), "0", gc(R.color.gps_cyan), true)
            .let { row.addView(it, LinearLayout.LayoutParams(0, -2, 1f)); it.getChildAt(1) as TextView }
        addPanel(row, 12)

        // Unit selector
        content.addView(toggleRow(listOf("m²", "km²", "ha", "ac"), 0) { unit = units[it]; onPointsChanged() }, lp(14))

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The Undo and Clear buttons each take half the row. Their 6dp inner margins together
        // leave a 12dp gap between them.
        neonButton(getString(R.string.mps_undo), false).also {
            it.setOnClickListener { undoPoint() }
            actions.addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
        }
        neonButton(getString(R.string.mps_clear), false).also {
            it.setOnClickListener { clearPoints() }
            actions.addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
        }
        content.addView(actions, lp(10))

        content.addView(TextView(this).apply {
            text = getString(R.string.mps_ac_help); setTextColor(gc(R.color.gps_sub)); textSize = 12f
            gravity = android.view.Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), 0)
        }, lp(4))
    }

    /** Recompute area + perimeter from the placed vertices. */
    override fun onPointsChanged() {
        // The count shows the raw size of points, while area and perimeter use the converted
        // geoPoints.
        pointsTv?.text = points.size.toString()
        val geo = geoPoints()
        // An area needs at least three vertices, so with two points the area shows "—" while the
        // perimeter below already shows a distance. The area is computed in square metres and then
        // formatted in the selected unit.
        areaTv?.text = if (geo.size < 3) "—" else GeoMath.formatArea(GeoMath.polygonAreaSqM(geo), unit)
        perimeterTv?.text = if (geo.size < 2) "—"
            else GeoMath.formatDistance(GeoMath.perimeter(geo), DistanceUnit.METRIC)
    }
}
