/*
 * Holds the editable template's style settings as an immutable data class, defaulting to sans
 * font, medium size, plain rows and header, and one shared ARGB value for background and accent
 * that also appears in the palette.
 */
package com.norvolio.smarttools.inv

/**
 * The editable Custom template's style: fonts, sizes, colors, row and
 * header styles.
 */
data class CustomTemplateStyle(
    val font: StyleFont = StyleFont.SANS,
    val size: StyleSize = StyleSize.MEDIUM,
    val backgroundColor: Int = 0xFF2C4A8C.toInt(),
    val accentColor: Int = 0xFF2C4A8C.toInt(),
    val rowStyle: RowStyle = RowStyle.PLAIN,
    val headerLayout: HeaderLayout = HeaderLayout.PLAIN
) {
    /**
     * Colors are stored as signed Int ARGB; toInt() is needed because 0xFF… literals exceed
     * Int.MAX_VALUE and are typed as Long.
     */
    companion object {
        /** Preset ARGB color swatches. */
        val PALETTE: List<Int> = listOf(
            0xFF1A1A1A.toInt(),
            0xFF1B2A4A.toInt(),
            0xFF2C4A8C.toInt(),
            0xFF0D5C4A.toInt(),
            0xFF1E5631.toInt(),
            0xFFB08D3F.toInt(),
            0xFF7A2530.toInt(),
            0xFF5B3256.toInt(),
            0xFF3A3F4B.toInt(),
            0xFFB5502F.toInt()
        )
    }
}
