package com.norvolio.smarttools.cm

/** Document-edge quad: four corners plus a confidence flag. */
data class EdgeQuad(
    val tlx: Float, val tly: Float, val trx: Float, val tr_y: Float,
    val brx: Float, val bry: Float, val blx: Float, val bly: Float,
    val confident: Boolean,
)
