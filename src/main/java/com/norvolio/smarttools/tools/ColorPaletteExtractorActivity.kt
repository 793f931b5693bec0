package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** Thin entry point — the screen lives in [ImageUtilityActivity]; this just names the operation. */
class ColorPaletteExtractorActivity : ImageUtilityActivity() {
    /**
     * Selects the palette behaviour of the shared image screen.
     */
    override val mode = Mode.PALETTE
    override val toolTitle get() = getString(R.string.tool_palette_extractor)
}
