/*
 * Three ordered priority levels, each with a display label.
 */
package com.norvolio.smarttools.pd

enum class Priority(val label: String) { LOW("Low"), MEDIUM("Medium"), HIGH("High") }
