/*
 * Three levels whose ordinals rise from GOOD through WARN to DANGER.
 */
package com.norvolio.smarttools.xp

enum class XTone { GOOD, WARN, DANGER }
