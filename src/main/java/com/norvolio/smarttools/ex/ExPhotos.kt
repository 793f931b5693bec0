package com.norvolio.smarttools.ex

import com.norvolio.smarttools.util.PhotoStore

/**
 * Photo storage instance for expense receipts.
 */
object ExPhotos : PhotoStore("ex_photos")
