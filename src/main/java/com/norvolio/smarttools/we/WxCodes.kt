/*
 * Two independent lookups turn a weather code into a display label and a WxSky scene; any code not
 * listed falls back to "Cloudy" and WxSky.CLOUD, so unknown input never fails.
 */
package com.norvolio.smarttools.we

/** WMO weather-interpretation code → human label + the skyscape it paints. */
object WxCodes {
    fun label(code: Int): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55 -> "Drizzle"
        56, 57 -> "Freezing drizzle"
        61, 63, 65 -> "Rain"
        66, 67 -> "Freezing rain"
        80, 81, 82 -> "Rain showers"
        71, 73, 75, 77 -> "Snow"
        85, 86 -> "Snow showers"
        95 -> "Thunderstorm"
        96, 99 -> "Thunderstorm, hail"
        else -> "Cloudy"
    }

    fun sky(code: Int): WxSky = when (code) {
        0 -> WxSky.CLEAR
        // Codes 1 and 2 share PARTLY, though label tells them apart.
        1, 2 -> WxSky.PARTLY
        3 -> WxSky.CLOUD
        45, 48 -> WxSky.FOG
        51, 53, 55, 56, 57 -> WxSky.DRIZZLE
        // Coarser than label: freezing rain 66 and showers 81 both paint RAIN.
        61, 63, 65, 66, 67, 80, 81, 82 -> WxSky.RAIN
        71, 73, 75, 77, 85, 86 -> WxSky.SNOW
        95, 96, 99 -> WxSky.THUNDER
        else -> WxSky.CLOUD
    }
}
