package com.norvolio.smarttools.inv

/* ── Local data models ── */

data class BusinessProfile(
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val email: String = ""
)
