/*
 * Reuses the image utility screen in COMPRESS mode under the compressor title.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

class PhotoCompressorActivity : ImageUtilityActivity() {
    override val toolTitle get() = getString(R.string.tool_photo_compressor)
    override val mode = Mode.COMPRESS
}
