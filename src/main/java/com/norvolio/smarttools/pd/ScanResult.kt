/*
 * Holds one scan's raw text, code format, content kind and epoch-millisecond timestamp.
 */
package com.norvolio.smarttools.pd

data class ScanResult(
    val raw: String,
    val format: CodeFormat,
    val kind: ContentKind,
    val epochMillis: Long,
)
