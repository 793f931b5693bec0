package com.norvolio.smarttools.we

/** Pure banding helpers mapping readings to a tone. */
object WeBands {

    /** AQI → tone: ≤50 good · 51–100 warn · else danger. */
    fun aqi(v: Int): WxTone = when { v <= 50 -> WxTone.GOOD; v <= 100 -> WxTone.WARN; else -> WxTone.DANGER }

    /** RH% → comfort tone + label. */
    fun humidityComfort(rh: Int): Pair<WxTone, String> = when (rh) {
        in 30..60 -> WxTone.GOOD to "Comfortable"
        in 61..70 -> WxTone.WARN to "Humid"
        in Int.MIN_VALUE..29 -> WxTone.WARN to "Dry"
        else -> WxTone.DANGER to "Very humid"
    }

    /** Sound level in dB → tone. */
    fun soundDb(v: Double): WxTone = when { v <= 70.0 -> WxTone.GOOD; v <= 85.0 -> WxTone.WARN; else -> WxTone.DANGER }

    /** UV index → tone. */
    fun uv(v: Double): WxTone = when { v <= 2.0 -> WxTone.GOOD; v <= 5.0 -> WxTone.WARN; else -> WxTone.DANGER }
}
