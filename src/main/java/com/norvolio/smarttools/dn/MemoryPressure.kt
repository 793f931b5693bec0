/*
 * Three memory pressure levels, each carrying a display label.
 */
package com.norvolio.smarttools.dn

enum class MemoryPressure(val label: String) { LOW("Low"), MEDIUM("Medium"), HIGH("High") }
