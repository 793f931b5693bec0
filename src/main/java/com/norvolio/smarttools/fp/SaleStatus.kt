/*
 * Payment state of a sale: pending or received.
 */
package com.norvolio.smarttools.fp

enum class SaleStatus { PENDING, RECEIVED }
