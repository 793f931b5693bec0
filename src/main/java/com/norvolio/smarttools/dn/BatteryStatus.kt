/*
 * Lists the four charge states a BatterySnapshot can report.
 */
package com.norvolio.smarttools.dn

enum class BatteryStatus { CHARGING, DISCHARGING, FULL, NOT_CHARGING }
