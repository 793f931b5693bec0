package com.norvolio.smarttools.calc

/** Registry entry describing one tool. */
data class ToolMeta(
    val id: Calculators.CalcId,
    val titleRes: Int,
    val englishName: String,
    val iconRes: Int,
    val subtitle: String,
    val category: ToolCategory,
    val activity: Class<*>
)
