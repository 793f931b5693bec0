/*
 * Three tone levels, declared in order from GOOD through WARN to DANGER.
 */
package com.norvolio.smarttools.we

enum class WxTone { GOOD, WARN, DANGER }
