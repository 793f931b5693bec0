package com.norvolio.smarttools.pd

/** Night-vision tuning. */
data class NvSettings(val gainPct: Int, val exposurePct: Int, val tint: NvTint, val irGrid: Boolean, val noiseReduction: Boolean)
