/*
 * Minimum, average and maximum lux, as returned by LuxProvider.stats().
 */
package com.norvolio.smarttools.cm

data class LuxStats(val minLux: Float, val avgLux: Float, val maxLux: Float)
