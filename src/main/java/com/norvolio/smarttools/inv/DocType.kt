package com.norvolio.smarttools.inv

/* ── Domain enums ── */

enum class DocType { INVOICE, QUOTATION }
