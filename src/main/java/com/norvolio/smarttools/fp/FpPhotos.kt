package com.norvolio.smarttools.fp

import com.norvolio.smarttools.util.PhotoStore

/**
 * Photo storage instance for farm records.
 */
object FpPhotos : PhotoStore("fp_photos")
