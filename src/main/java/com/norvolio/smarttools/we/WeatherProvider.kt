package com.norvolio.smarttools.we

/** A live-weather data source. */
interface WeatherProvider {
    /** Read of previously fetched data (may be null). */
    fun cached(): WxForecast?

    /**
     * Fetch data for the given coordinates; [forceRefresh] asks for fresh data.
     * The result is the forecast and/or an error message.
     */
    fun load(lat: Double, lng: Double, forceRefresh: Boolean, onResult: (WxForecast?, String?) -> Unit)
}
