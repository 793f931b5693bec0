package com.norvolio.smarttools.xp

import com.norvolio.smarttools.util.PhotoStore

/**
 * Photo storage instance for expiry items.
 */
object XpPhotos : PhotoStore("xp_photos")
