package com.norvolio.smarttools.pd

/** Payload formats for the QR generator. */
enum class QrContentType(val label: String) {
    /**
     * label is the display text for each format.
     */
    TEXT("Text"), URL("URL"), WIFI("Wi-Fi"), CONTACT("Contact"), EMAIL("Email"),
}
