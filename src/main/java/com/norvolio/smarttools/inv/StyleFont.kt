package com.norvolio.smarttools.inv

/** Invoice body font. */
enum class StyleFont { SANS, SERIF, MONOSPACE, MONTSERRAT }
