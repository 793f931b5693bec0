/*
 * Names the available scan modes, each paired with its display label.
 */
package com.norvolio.smarttools.cm

enum class ScanMode(val label: String) { AUTO("Auto"), SINGLE("Single"), BATCH("Batch"), ID_CARD("ID card"), BOOK("Book") }
