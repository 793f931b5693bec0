/*
 * Pairs a channel number with its network count and a text recommendation.
 */
package com.norvolio.smarttools.dn

data class ChannelRating(
    val channel: Int,
    val networkCount: Int,
    val recommendation: String,
)
