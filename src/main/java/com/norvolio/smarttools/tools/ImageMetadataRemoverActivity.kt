package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** Thin entry point — the screen lives in [ImageUtilityActivity]; this just names the operation. */
class ImageMetadataRemoverActivity : ImageUtilityActivity() {
    /**
     * Selects the metadata-stripping behaviour of the shared image screen.
     */
    override val mode = Mode.STRIP_METADATA
    override val toolTitle get() = getString(R.string.tool_metadata_remover)
}
