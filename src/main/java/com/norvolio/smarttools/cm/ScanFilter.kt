/*
 * Names the filters a ScannedPage can carry, each with its display label.
 */
package com.norvolio.smarttools.cm

enum class ScanFilter(val label: String) {
    AUTO("Auto enhance"), ORIGINAL("Original"), GRAYSCALE("Grayscale"), BW("B&W"), MAGIC("Magic"),
}
