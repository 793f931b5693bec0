/*
 * Plain value holder pairing an id and name with a Long priceMinor.
 */
package com.norvolio.smarttools.inv

data class CatalogItem(val id: String, val name: String, val priceMinor: Long)
