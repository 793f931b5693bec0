/*
 * Whether tractor work is billed by time or by area.
 */
package com.norvolio.smarttools.fp

enum class TractorBillingMode { TIME, AREA }
