package com.norvolio.smarttools.fp

/** Receipt options: business name, which fields to show, phone number and footer note. */
data class ReceiptTemplate(
    val businessName: String = "",
    val showTimes: Boolean = true,
    val showDuration: Boolean = true,
    val showRate: Boolean = true,
    val farmPhone: String = "",
    val footerNote: String = "",
)
