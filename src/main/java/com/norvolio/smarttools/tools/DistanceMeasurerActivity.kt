/*
 * Shows the running length of a path tapped on a map in line mode, along with the point count, the
 * latest segment and a kilometre/mile toggle. buildControls creates the views and keeps references
 * to the three value texts. onPointsChanged rewrites those texts from the current points and the
 * selected unit. The toggle calls onPointsChanged again so that a unit change shows at once. The
 * undo and clear buttons hand off to the inherited undoPoint and clearPoints.
 */
package com.norvolio.smarttools.tools

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.norvolio.smarttools.R
import com.norvolio.smarttools.nav.DistanceUnit
import com.norvolio.smarttools.nav.GeoMath

/** Measure total distance along a path tapped on the map. */
class DistanceMeasurerActivity : MapToolActivity() {

    override val drawMode = DrawMode.LINE
    override val toolTitle get() = getString(R.string.mps_distance_measurer_title)

    /**
     * METRIC matches the first toggle option, kilometres, which is the option passed as 0 to
     * toggleRow.
     */
    private var unit = DistanceUnit.METRIC
    /**
     * The three views are null until buildControls runs, so the safe calls in onPointsChanged skip
     * updates made before then.
     */
    private var pointsTv: TextView? = null
    private var totalTv: TextView? = null
    private var lastSegTv: TextView? = null

    override fun buildControls() {
        requireLocationEnabledOrBanner()
        val hero = panel(padH = 16, padV = 16)
        hero.addView(TextView(this).apply {
            text = getString(R.string.mps_dm_total_distance); setTextColor(gc(R.color.gps_sub)); textSize = 11f
            letterSpacing = 0.08f; typeface = condensed(bold = true)
        })
        totalTv = TextView(this).apply {
            textSize = 40f; setTextColor(gc(R.color.gps_cyan)); typeface = condensed(bold = true); text = "—"
        }
        hero.addView(totalTv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(2) })
        content.addView(hero, lp(top = 12))

        // The telemetry block's second child is the value text view
        val pointsBlock = telemetry(getString(R.string.mps_points), "0", gc(R.color.gps_text))
        // If the telemetry layout changes and its second child is no longer a TextView, this cast
        // throws when the controls are built.
        pointsTv = pointsBlock.getChildAt(1) as TextView
        val lastSegBlock = telemetry(getString(R.string.mps_dm_last_segment), "—", gc(R.color.gps_cyan), border = true)
        lastSegTv = lastSegBlock.getChildAt(1) as TextView
        addPanel(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(pointsBlock, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(lastSegBlock, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, top = 12)

        content.addView(toggleRow(listOf(getString(R.string.mps_dm_kilometres), getString(R.string.mps_dm_miles)), 0) { i ->
            unit = if (i == 0) DistanceUnit.METRIC else DistanceUnit.IMPERIAL
            onPointsChanged()
        }, lp(top = 14))

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(neonButton(getString(R.string.mps_undo), primary = false).apply { setOnClickListener { undoPoint() } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            addView(neonButton(getString(R.string.mps_clear), primary = false).apply { setOnClickListener { clearPoints() } },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        }, lp(top = 10))

        content.addView(TextView(this).apply {
            text = getString(R.string.mps_dm_help); setTextColor(gc(R.color.gps_sub)); textSize = 12f
            gravity = Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), 0)
        }, lp(top = 4))
    }

    override fun onPointsChanged() {
        // The count comes from points while the distances come from geoPoints().
        pointsTv?.text = points.size.toString()
        val g = geoPoints()
        // Distances need at least two geo points. For points A, B and C, the total is the path
        // length A→B→C and the last segment is B→C. With zero or one point, both texts show a
        // dash.
        totalTv?.text = if (g.size < 2) "—" else GeoMath.formatDistance(GeoMath.pathLength(g), unit)
        lastSegTv?.text = if (g.size < 2) "—"
        else GeoMath.formatDistance(GeoMath.distanceMeters(g[g.size - 2], g[g.size - 1]), unit)
    }
}
