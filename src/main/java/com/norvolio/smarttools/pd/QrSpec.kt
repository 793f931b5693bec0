/*
 * Turns each content type into payload text. Wi-Fi and contact fields are backslash-escaped, while
 * email subject and body are percent-encoded into a mailto query.
 */
package com.norvolio.smarttools.pd

/** Builds the QR payload string for each content type. */
object QrSpec {
    fun text(t: String): String = t
    fun url(u: String): String = u.trim()

    fun wifi(ssid: String, password: String, type: String = "WPA"): String =
        "WIFI:T:${type};S:${esc(ssid)};P:${esc(password)};;"

    fun contact(name: String, phone: String, email: String): String =
        "BEGIN:VCARD\nVERSION:3.0\nN:${esc(name)}\nTEL:${phone}\nEMAIL:${email}\nEND:VCARD"

    /**
     * Blank parts are left out, so with no subject or body the result is just mailto and the
     * address.
     */
    fun email(addr: String, subject: String = "", body: String = ""): String {
        val q = listOfNotNull(
            if (subject.isNotBlank()) "subject=${enc(subject)}" else null,
            if (body.isNotBlank()) "body=${enc(body)}" else null,
        ).joinToString("&")
        return "mailto:$addr" + if (q.isNotEmpty()) "?$q" else ""
    }

    /**
     * Backslashes are escaped first so that the escapes added after them are not doubled; for
     * example, a;b becomes a\;b.
     */
    private fun esc(s: String): String =
        s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(":", "\\:")

    /**
     * Form encoding, with spaces then turned from "+" into "%20".
     */
    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
