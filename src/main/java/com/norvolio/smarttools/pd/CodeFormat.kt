/*
 * Barcode formats a scan can be tagged with, plus an OTHER value.
 */
package com.norvolio.smarttools.pd

enum class CodeFormat { QR, EAN_13, EAN_8, CODE_128, UPC_A, DATA_MATRIX, OTHER }
