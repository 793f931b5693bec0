package com.norvolio.smarttools.inv

/** A country with an international dialing code + flag. */
data class Country(val name: String, val dialCode: String, val flag: String)
