/*
 * Kinds of decoded content that a scanned code can be classified as.
 */
package com.norvolio.smarttools.pd

enum class ContentKind { URL, TEXT, WIFI, CONTACT, EMAIL, PHONE, PRODUCT }
